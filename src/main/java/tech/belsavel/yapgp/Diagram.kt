/*
 * Holds one named diagram as a task input; its source defaults to the project file "<name>.puml",
 * tracked by relative path.
 */
package tech.belsavel.yapgp

import java.io.File

import org.gradle.api.Project
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity

class Diagram(project: Project, @get:Input val name: String) {
  @get:InputFile
  @get:PathSensitive(PathSensitivity.RELATIVE)
  var sourceFile: File = project.file("$name.puml")
}
