/*
 * Registers the plantuml extension, then, through a live all callback, one GenerateDiagramTask per
 * diagram entry, each given that diagram and the shared extension options.
 */
package tech.belsavel.yapgp

import org.gradle.api.Plugin
import org.gradle.api.Project

class PlantUMLPlugin : Plugin<Project> {
  override fun apply(project: Project) {
    val extension = project.extensions.create("plantuml", PlantUMLExtension::class.java, project)
    // Diagram "flow" gives the task generateFlowDiagram, for diagrams added later too.
    extension.diagrams.all { diagram ->
      val taskName = "generate${diagram.name.replaceFirstChar { it.uppercase() }}Diagram"
      project.tasks.register(taskName, GenerateDiagramTask::class.java, diagram, extension.options)
    }
  }
}
