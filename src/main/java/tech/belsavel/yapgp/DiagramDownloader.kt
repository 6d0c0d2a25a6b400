/*
 * Fetches a rendered diagram from a PlantUML server and writes it to a file, retrying the whole
 * download on failure.
 */
package tech.belsavel.yapgp

import com.github.michaelbull.retry.policy.RetryPolicy
import com.github.michaelbull.retry.policy.fullJitterBackoff
import com.github.michaelbull.retry.policy.stopAtAttempts
import com.github.michaelbull.retry.retry

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.nio.channels.Channels

import kotlinx.coroutines.runBlocking

class DiagramDownloader @JvmOverloads constructor(private val serverPath: String = "https://www.plantuml.com/plantuml/") {
  fun downloadFile(diagramContent: String, fileFormat: FileFormat, outputFile: File) {
    runBlocking {
      // Up to 10 attempts, with full-jitter backoff between 10 ms and 5 s
      retry(RetryPolicy(stopAtAttempts(10), fullJitterBackoff(10L, 5000L))) { downloadContent(diagramContent, fileFormat, outputFile) }
    }
  }

  private fun downloadContent(diagramContent: String, fileFormat: FileFormat, outputFile: File) {
    // Each attempt reopens the stream and recreates the output file, so a retry overwrites any
    // partial bytes left by a failed one.
    url(diagramContent, fileFormat).openStream().use { Channels.newChannel(it).use { rbc -> FileOutputStream(outputFile).use { fos -> fos.channel.transferFrom(rbc, 0, Long.MAX_VALUE) } } }
  }

  /**
   * Plain concatenation with no separator, so serverPath must end with a slash; for PNG the path
   * becomes serverPath + "png/~1" + content.
   */
  fun url(diagramContent: String, fileFormat: FileFormat): URL {
    return URL(serverPath + fileFormat.name.lowercase() + "/~1" + diagramContent)
  }
}
