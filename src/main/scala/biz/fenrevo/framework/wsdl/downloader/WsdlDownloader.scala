/*
 * Refreshes every WSDL file in one directory from the service it describes. main finds the files,
 * and extractUrlAndNode reads each one's address and policy node. processInputData runs the
 * external downloader and parses its output. transformToFile then overwrites the original and
 * advances the shared counter. Files whose address cannot be read are skipped without a message,
 * and a single shared parser handles every document.
 */
package biz.fenrevo.framework.wsdl.downloader

import java.io.{File, IOException}
import java.text.MessageFormat

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.w3c.dom.{Element, Node, Document}

import scala.util.control.NonFatal

/** Updates the WSDL files found in a directory:
 * - the WSDL is downloaded again from the address given in its soap:address element,
 * - the original wsp:ExactlyOne policy node is inserted into the first wsp:Policy of the downloaded WSDL,
 * - the result overwrites the original file.
 */
object WsdlDownloader {
  private val EXTENSION: String = ".wsdl"

  private val documentFactory = {
    val factory = DocumentBuilderFactory.newInstance()
    // no external entities or DTDs are resolved from the parsed documents
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    factory
  }

  /**
   * DocumentBuilder instances are not thread-safe, so every parse through this shared builder must
   * run one at a time.
   */
  private val xmlLoader = documentFactory.newDocumentBuilder()

  /**
   * Counts the files written by transformToFile. It is never reset, so a second call to main keeps
   * adding to it.
   */
  private var counter: Int = 0

  def findWsdl(path: String): Seq[File] = {
    val dir = new File(path)

    if (!dir.isDirectory) {
      return Seq()
    }

    // The suffix match is case-sensitive and only the top level is listed: "a.WSDL" and files in
    // subdirectories are ignored.
    dir.listFiles.filter(_.getName.endsWith(EXTENSION)).toSeq
  }

  def extractUrl(document: Document): Option[String] = {
    try {
      val addressNodes = document.getElementsByTagName("soap:address")
      // The tag is matched by its literal prefixed name. With a location of x, the result is
      // "x?wsdl". A missing location attribute throws, and that ends up as None.
      if (addressNodes.getLength == 1) {
        Some(addressNodes.item(0).asInstanceOf[Element].getAttributeNode("location").getValue + "?wsdl")
      } else {
        None
      }
    } catch {
      case t: Throwable => None
    }
  }

  def extractNode(document: Document): Option[Node] = {
    try {
      val exactlyOneNodes = document.getElementsByTagName("wsp:ExactlyOne")
      // Zero or several matches give None, so the downloaded WSDL is then kept without an inserted
      // policy.
      if (exactlyOneNodes.getLength == 1) {
        Some(exactlyOneNodes.item(0))
      } else {
        None
      }
    } catch {
      case t: Throwable => None
    }
  }

  def extractUrlAndNode(file: File): (File, Option[String], Option[Node]) = {
    try {
      val document = xmlLoader.parse(file)
      (file, extractUrl(document), extractNode(document))
    } catch {
      // A file that cannot be parsed yields two Nones, so main's collect drops it.
      case NonFatal(t) =>
        println(MessageFormat.format("{0} skipped: {1}", file.getName, t))
        (file, None, None)
    }
  }

  def downloadXsd(url: String, filePrefix: String): Option[File] = {
    try {
      new hu.everit.utils.xsd.downloader.XsdDownloader()
      print(MessageFormat.format("Downloading {0}: ", filePrefix + EXTENSION))
      // The downloader is expected to leave its result at filePrefix plus ".xsd", next to the
      // original file.
      hu.everit.utils.xsd.downloader.XsdDownloader.main(Array(url, filePrefix))
      val downloadedWsdl: File = new File(filePrefix + ".xsd")
      if (downloadedWsdl.isFile) {
        val newFile = new File(filePrefix + ".wsdl.tmp")
        // A failed rename is treated like a failed download.
        if (downloadedWsdl.renameTo(newFile)) Some(newFile) else None
      } else {
        None
      }
    } catch {
      // Only these two exception types are absorbed; any other failure propagates out of main.
      case se: SecurityException => None
      case ioe: IOException => None
    }
  }

  def getDocument(uri: String): Option[Document] = {
    try {
      // The temporary file is deleted whether parsing succeeds or fails.
      val document = Some(xmlLoader.parse(uri))
      // the parsed file is a temporary download, it is removed once loaded
      val file = new File(uri)
      if (file.isFile) {
        file.delete()
      }
      document
    } catch {
      case NonFatal(t) =>
        println(MessageFormat.format("{0} skipped: {1}", uri, t))
        new File(uri).delete()
        None
    }
  }

  def expandWsdl(file: File, node: Node): Option[Document] = {
    getDocument(file.getPath) match {
      case Some(document) =>
        insertNode(document, node)
        Some(document)
      case _ => None
    }
  }

  def insertNode(document: Document, node: Node) = {
    val policies = document.getElementsByTagName("wsp:Policy")
    if (policies.getLength > 0) {
	    // importNode makes a deep copy owned by the target document; appending a node that belongs
	    // to the source document would throw. Without any wsp:Policy, the node is dropped but the
	    // document is still returned.
	    policies.item(0).appendChild(document.importNode(node, true))
    }
  }

  def transformToFile(document: Document, file: File) = {
    val trFactory = TransformerFactory.newInstance()
    val transformer = trFactory.newTransformer()
    val source = new DOMSource(document)
    val result = new StreamResult(file)
    transformer.transform(source, result)
    println(MessageFormat.format("{0} successfully updated.", file.getName))
    // Reached only after transform returns without throwing.
    counter += 1
  }

  def processInputData(oldFile: File, url: String, nodeOption: Option[Node]): Option[Document] = {

    val fileName: String = oldFile.getName
    // "orders.wsdl" gives "orders", so the download goes to parent/orders.xsd.
    val filePrefix: String = fileName.substring(0, fileName.length - EXTENSION.length)
    val downloadedFile: Option[File] = downloadXsd(url, oldFile.getParent + "/" + filePrefix)

    downloadedFile match {
      case Some(file) =>
        nodeOption match {
          case Some(node) => expandWsdl(file, node)
          // Without a policy node, the downloaded WSDL is written back unchanged.
          case None => getDocument(file.getPath)
        }
      case None => None
    }

  }

  def main(args: Array[String]) {
    var path: String = "."
    if (args.size >= 1 && args(0) != null) {
      path = args(0)
    }
    val wsdlFiles: Seq[File] = findWsdl(path)

    val wsdlCount = wsdlFiles.length.toString
    println(MessageFormat.format("Found {0} wsdl files on path \"{1}\"", wsdlCount, path))

    val input: Seq[(File, Option[String], Option[Node])] = wsdlFiles.map(extractUrlAndNode)

    val updatedDocuments: Seq[(File, Option[Document])] = input.collect {
      case (file, Some(url), nodeOption) =>
        (file, processInputData(file, url, nodeOption))
    }

    updatedDocuments.foreach {
      case (file, Some(document)) => transformToFile(document, file)
      case _ =>
    }

    // Int.box is needed because MessageFormat.format takes Object arguments.
    println(MessageFormat.format("{0}/{1} files updated.", Int.box(counter), wsdlCount))
  }

}
