/*
 * Shared rendering settings: output directory, format name and server base path.
 */
package tech.belsavel.yapgp

import java.io.File

import org.gradle.api.Project
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal

class Options(project: Project) {
  @get:Internal
  var outputDir: File = project.layout.buildDirectory.dir("plantuml").get().asFile

  @get:Input
  var format = "svg"

  @get:Input
  var server = "https://www.plantuml.com/plantuml/"

  fun fileFormat(): FileFormat {
    // Case-insensitive: "png" maps to PNG; a name outside FileFormat makes valueOf throw.
    return FileFormat.valueOf(format.uppercase())
  }
}
