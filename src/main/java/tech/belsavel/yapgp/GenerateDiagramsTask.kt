/*
 * Renders every file in a source tree in one task run, using the options taken from the plantuml
 * extension. Each regular file is read, encoded and downloaded to an output file named after it in
 * the shared output directory.
 */
package tech.belsavel.yapgp

import java.io.File

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.FileTree
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
abstract class GenerateDiagramsTask : DefaultTask() {

  init {
    group = "plantuml"
    description = "Generate plantuml diagrams"
  }

  @get:InputDirectory
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val source: Property<FileTree>
  /**
   * Looked up when the task is constructed, so the extension must already be registered by then.
   */
  @get:Nested
  val options: Options = project.extensions.getByType(PlantUMLExtension::class.java).options

  @get:OutputDirectory
  internal val outputDirectory: File
    get() = options.outputDir


  @TaskAction
  fun generate() {
    if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
      throw GradleException("Unable to create $outputDirectory directory")
    }
    source.get().visit { fileDetails ->
      if (fileDetails.file.isFile) {
        // Only the text after the last dot is dropped, so "a.b.puml" becomes "a.b"; subdirectory
        // paths are not kept in the output name.
        val diagName = fileDetails.name.substringBeforeLast(".")
        val outputFile = File(outputDirectory, "${diagName}${options.fileFormat().fileSuffix()}")
        fileDetails.open().reader().buffered().use {
          DiagramDownloader(options.server).downloadFile(
            PlantUmlEncoder().encode(it.readText()),
            options.fileFormat(),
            outputFile
          )
        }
      }
    }
  }
}
