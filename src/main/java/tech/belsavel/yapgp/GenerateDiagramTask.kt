/*
 * Renders a single configured diagram: reads its source, encodes it, and downloads the image into
 * the options' output directory.
 */
package tech.belsavel.yapgp

import java.io.File

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

@CacheableTask
open class GenerateDiagramTask @Inject constructor(@get:Nested val diagram: Diagram, @get:Nested val options: Options) :
  DefaultTask() {

  /**
   * Derived on each access, for example name "flow" with format "png" gives "flow.png" under
   * outputDir.
   */
  @get:OutputFile
  val outputFile: File
    get() = File(options.outputDir, "${diagram.name}${options.fileFormat().fileSuffix()}")

  @TaskAction
  fun generate() {
    // The parent must exist before the download opens the output stream.
    if (!this.outputFile.parentFile.exists() && !this.outputFile.parentFile.mkdirs()) {
      throw GradleException("Unable to create ${this.outputFile.parentFile} directory")
    }

    DiagramDownloader(options.server).downloadFile(
      PlantUmlEncoder().encode(diagram.sourceFile.readText()),
      options.fileFormat(),
      this.outputFile
    )
  }
}
