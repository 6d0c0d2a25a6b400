/*
 * Build-script extension holding the shared Options and a container of named Diagrams, with
 * Kotlin-lambda and Groovy-closure forms of each configure block.
 */
package tech.belsavel.yapgp

import groovy.lang.Closure

import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Project

open class PlantUMLExtension(project: Project) {

  internal val options: Options = Options(project)
  internal val diagrams: NamedDomainObjectContainer<Diagram> = project.container(Diagram::class.java) {
    Diagram(project, it)
  }

  fun diagrams(config: NamedDomainObjectContainer<Diagram>.() -> Unit) {
    // Wraps the lambda in a Closure; configure calls doCall with the container as delegate, which
    // then runs config on it.
    diagrams.configure(
      object : Closure<Unit>(this, this) {
        fun doCall() {
          @Suppress("UNCHECKED_CAST")
          (delegate as? NamedDomainObjectContainer<Diagram>)?.config()
        }
      }
    )
  }

  fun diagrams(config: Closure<Unit>) {
    diagrams.configure(config)
  }

  fun options(config: Closure<Unit>) {
    config.run {
      delegate = options
      call()
    }
  }

  fun options(config: Options.() -> Unit) {
    config.invoke(options)
  }
}
