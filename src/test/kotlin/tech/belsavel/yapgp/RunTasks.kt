// Stands in for the `gradle` command, which can't be installed here: builds a Project for the
// folder given first with Gradle's ProjectBuilder, evaluates its build.gradle, then runs the
// actions of each task named after it, in order. No task graph, no up-to-date checks.
package tech.belsavel.yapgp

import java.io.File
import kotlin.system.exitProcess
import org.gradle.testfixtures.ProjectBuilder

fun main(args: Array<String>) {
  // Gradle's user home is kept under target, so caches stay out of the user's home folder.
  val project = ProjectBuilder.builder().withProjectDir(File(args[0]).absoluteFile)
    .withGradleUserHomeDir(File("target/gradle-home").absoluteFile).build()
  // Evaluates build.gradle from the project folder, registering its tasks.
  project.apply(mapOf("from" to "build.gradle"))
  for (name in args.drop(1)) {
    println(name)
    val task = project.tasks.getByName(name)
    // The first failing task prints its message and ends the run with status 1, and later tasks
    // are not run.
    try {
      task.actions.forEach { it.execute(task) }
    } catch (e: Exception) {
      System.err.println(e.message)
      exitProcess(1)
    }
  }
  // Gradle's own worker threads would keep the JVM alive.
  exitProcess(0)
}
