// Stand-in for the third-party XsdDownloader library, which no registry here serves. Written from
// its one caller, WsdlDownloader.downloadXsd: main(Array(url, filePrefix)) fetches the document at
// url and saves it as filePrefix + ".xsd"; a failed fetch ends in an IOException.
package hu.everit.utils.xsd.downloader

import java.io.File
import java.net.URL
import java.nio.file.{Files, StandardCopyOption}

class XsdDownloader

object XsdDownloader {
  def main(args: Array[String]): Unit = {
    val in = new URL(args(0)).openStream()
    try Files.copy(in, new File(args(1) + ".xsd").toPath, StandardCopyOption.REPLACE_EXISTING)
    finally in.close()
  }
}
