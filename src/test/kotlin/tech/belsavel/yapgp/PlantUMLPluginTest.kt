/*
 * Exercises the plugin against a PlantUML web server started in-process, covering diagrams set up
 * from Kotlin or a Groovy script, a folder task, retrying downloads and bad options. Each test
 * writes .puml sources into a fresh temp folder, runs task actions by hand and checks the output
 * for the participant names.
 */
package tech.belsavel.yapgp

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import net.sourceforge.plantuml.picoweb.PicoWebServer
import org.gradle.api.GradleException
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PlantUMLPluginTest {
  @TempDir
  lateinit var dir: File

  /**
   * Lazy, so the project is built only after JUnit has injected dir.
   */
  private val project by lazy { ProjectBuilder.builder().withProjectDir(dir).build() }

  private val plantuml by lazy {
    project.pluginManager.apply("tech.belsavel.yapgp")
    project.extensions.getByType(PlantUMLExtension::class.java)
  }

  /**
   * Calls the task's actions directly, so no dependencies, up-to-date checks or task graph take
   * part.
   */
  private fun run(taskName: String) = project.tasks.getByName(taskName).let { task -> task.actions.forEach { it.execute(task) } }

  /**
   * Returns the written file, which the last test uses as a parent that is not a folder.
   */
  private fun puml(path: String, from: String, to: String) =
    File(dir, path).apply { parentFile.mkdirs(); writeText("@startuml\n$from -> $to: hello\n@enduml\n") }

  private fun assertHolds(file: File, vararg texts: String) = file.readText().let { text -> texts.forEach { assertTrue(text.contains(it), "$file lacks $it") } }

  @Test
  fun `kotlin forms render each diagram into its own file`() {
    puml("flow.puml", "Alice", "Bob")
    puml("seq.puml", "Carol", "Dave")
    plantuml.options { format = "txt"; outputDir = File(dir, "docs"); server = SERVER }
    plantuml.diagrams { register("flow"); register("seq") }
    run("generateFlowDiagram")
    run("generateSeqDiagram")
    assertHolds(File(dir, "docs/flow.txt"), "Alice", "Bob")
    assertHolds(File(dir, "docs/seq.txt"), "Carol", "Dave")
  }

  @Test
  fun `groovy build script configures the plugin`() {
    puml("flow.puml", "Alice", "Bob")
    File(dir, "build.gradle").writeText(
      """
      apply plugin: 'tech.belsavel.yapgp'
      plantuml {
        options { format = 'txt'; outputDir = file('docs'); server = '$SERVER' }
        diagrams { flow {} }
      }
      """
    )
    project.apply(mapOf("from" to "build.gradle"))
    run("generateFlowDiagram")
    assertHolds(File(dir, "docs/flow.txt"), "Alice", "Bob")
  }

  @Test
  fun `task over a folder renders every file in the output directory set after it`() {
    // The name a.b.puml must give a.b.svg, so only the last extension is replaced.
    puml("diagrams/a.b.puml", "Alice", "Bob")
    puml("diagrams/c.puml", "Carol", "Dave")
    plantuml.options { server = SERVER }
    // outputDir is set only after the task exists, so the task must read the options when it runs
    // rather than when it is made.
    project.tasks.create("renderAll", GenerateDiagramsTask::class.java) { it.source.set(project.fileTree("diagrams")) }
    plantuml.options { outputDir = File(dir, "out") }
    run("renderAll")
    assertHolds(File(dir, "out/a.b.svg"), "<svg", "Alice", "Bob")
    assertHolds(File(dir, "out/c.svg"), "<svg", "Carol", "Dave")
    // No format was set, so svg is the default, and it is recorded as the task input
    // options.format.
    assertEquals("svg", project.tasks.getByName("renderAll").inputs.properties["options.format"])
  }

  @Test
  fun `downloader retries until the server answers`() {
    var calls = 0
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
      val answered = ++calls > 2
      exchange.sendResponseHeaders(if (answered) 200 else 500, if (answered) 4 else -1)
      if (answered) exchange.responseBody.write("done".toByteArray())
      exchange.close()
    }
    server.start()
    try {
      val file = File(dir, "out.txt")
      DiagramDownloader("http://127.0.0.1:${server.address.port}/").downloadFile("x", FileFormat.TXT, file)
      assertEquals("done", file.readText())
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun `bad format or output directory fails the task`() {
    puml("flow.puml", "Alice", "Bob")
    plantuml.diagrams { register("flow") }
    // Format names match case-insensitively: PNG and png both give FileFormat.PNG.
    plantuml.options { format = "PNG" }
    assertEquals(FileFormat.PNG, plantuml.options.fileFormat())
    plantuml.options { format = "png" }
    assertEquals(FileFormat.PNG, plantuml.options.fileFormat())
    plantuml.options { format = "bmp" }
    // The unknown bmp fails when the task runs, with IllegalArgumentException.
    assertThrows(IllegalArgumentException::class.java) { run("generateFlowDiagram") }
    // plain is a regular file, so docs beneath it can't be created and the task must throw
    // GradleException.
    plantuml.options { format = "txt"; outputDir = File(puml("plain", "A", "B"), "docs") }
    assertThrows(GradleException::class.java) { run("generateFlowDiagram") }
  }

  /**
   * Started once per class load on a loopback port; the daemon thread lets the JVM exit without
   * stopping the server.
   */
  companion object {
    /** PlantUML's own small web server, on a free port of this machine. */
    val SERVER: String = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).let { socket ->
      Thread { PicoWebServer.serverLoop(socket) }.apply { isDaemon = true }.start()
      "http://127.0.0.1:${socket.localPort}/plantuml/"
    }
  }
}
