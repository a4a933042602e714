/*
 * Checks WsdlDownloader against a local HTTP server that answers every request with one fixed WSDL
 * body, records each query string, and returns status 200 only for path /svc and 404 otherwise.
 * Each test writes WSDL files into a fresh temporary directory, then calls the downloader's entry
 * point or its helpers and inspects the results. JUnit builds a new instance per test, so every
 * test gets its own server and directory, which stop() removes afterwards.
 */
package biz.fenrevo.framework.wsdl.downloader

import java.io.{File, StringReader}
import java.net.InetSocketAddress
import java.nio.file.{Files, Path}

import javax.xml.parsers.DocumentBuilderFactory

import com.sun.net.httpserver.HttpServer
import org.junit.Assert._
import org.junit.{After, Test}
import org.w3c.dom.Document
import org.xml.sax.InputSource

class WsdlDownloaderTest {
  /**
   * The first wsp:Policy, holding <fresh/>, is where the refresh test expects the local policy to
   * be appended.
   */
  private val served = wsdl("<wsp:Policy><fresh/></wsp:Policy><wsp:Policy/>")
  private val dir: Path = Files.createTempDirectory("wsdls")
  /**
   * Port 0 lets the system choose a free port, which url reads back.
   */
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  private var queries = List[String]()
  server.createContext("/", exchange => {
    // New queries are prepended, so the list holds the newest query first.
    queries ::= exchange.getRequestURI.getQuery
    val body = served.getBytes("UTF-8")
    // The same body is sent with a 404, so a failing download still receives WSDL text.
    val status = if (exchange.getRequestURI.getPath == "/svc") 200 else 404
    exchange.sendResponseHeaders(status, body.length)
    exchange.getResponseBody.write(body)
    exchange.close()
  })
  server.start()

  private def url(path: String) = s"http://127.0.0.1:${server.getAddress.getPort}$path"

  private def wsdl(body: String) =
    "<definitions xmlns:wsp=\"http://www.w3.org/ns/ws-policy\" " +
      s"""xmlns:soap="http://schemas.xmlsoap.org/wsdl/soap/">$body</definitions>"""

  private def address(path: String) = s"""<soap:address location="${url(path)}"/>"""

  private val policy = "<wsp:ExactlyOne><own/></wsp:ExactlyOne>"

  private def parse(xml: String): Document =
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))

  private def write(name: String, xml: String): File = Files.write(dir.resolve(name), xml.getBytes("UTF-8")).toFile

  @After def stop(): Unit = {
    server.stop(0)
    dir.toFile.listFiles.foreach(_.delete())
    dir.toFile.delete()
  }

  @Test def refreshesWsdlFilesOfDirectory(): Unit = {
    val orders = write("orders.wsdl", wsdl(policy + address("/svc")))
    val plain = write("plain.wsdl", wsdl("<old/>"))
    val plainBytes = Files.readAllBytes(plain.toPath)

    WsdlDownloader.main(Array(dir.toString))

    // Exactly one request with query "wsdl" means only orders.wsdl, which has an address,
    // triggered a download.
    assertEquals(List("wsdl"), queries)
    val document = parse(new String(Files.readAllBytes(orders.toPath), "UTF-8"))
    val first = document.getElementsByTagName("wsp:Policy").item(0)
    // The served <fresh/> stays first, and the local wsp:ExactlyOne is appended after it.
    assertEquals(List("fresh", "wsp:ExactlyOne"), List(first.getFirstChild, first.getLastChild).map(_.getNodeName))
    assertEquals("own", first.getLastChild.getFirstChild.getNodeName)
    assertEquals(0, document.getElementsByTagName("soap:address").getLength)
    assertArrayEquals(plainBytes, Files.readAllBytes(plain.toPath))
    assertEquals(Set("orders.wsdl", "plain.wsdl"), dir.toFile.list.toSet)
  }

  @Test def takesOnlyASingleAddressAndPolicy(): Unit = {
    // Both zero and two address+policy pairs must give None, so only a single match counts.
    for (count <- Seq(0, 2)) {
      val document = parse(wsdl((address("/svc") + policy) * count))
      assertEquals(None, WsdlDownloader.extractUrl(document))
      assertEquals(None, WsdlDownloader.extractNode(document))
    }
    val single = parse(wsdl(address("/svc") + policy))
    assertEquals(Some(url("/svc?wsdl")), WsdlDownloader.extractUrl(single))
    assertEquals("own", WsdlDownloader.extractNode(single).get.getFirstChild.getNodeName)
  }

  @Test def insertsNothingWithoutPolicy(): Unit = {
    val document = parse(wsdl("<types/>"))
    WsdlDownloader.insertNode(document, parse(policy).getDocumentElement)
    assertEquals(0, document.getElementsByTagName("wsp:ExactlyOne").getLength)
  }

  @Test def failedDownloadLeavesFileAsItWas(): Unit = {
    val gone = write("gone.wsdl", wsdl(address("/missing")))
    // The /missing path gets a 404, so the result is None and no new file is left in the
    // directory.
    assertEquals(None, WsdlDownloader.processInputData(gone, url("/missing?wsdl"), None))
    assertEquals(Set("gone.wsdl"), dir.toFile.list.toSet)
  }
}
