// The tests' host: a project in a new folder with one file `a.test`, the descriptor of the tests'
// server registered, the start activity run and the file opened in an editor.
package dev.ide.lsp.test

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.ide.lsp.impl.LanguageServerStartupActivity
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.fail
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

/**
 * Descriptor with id test that launches the given command line and claims only files with
 * extension test.
 */
class TestDescriptor(private val command: List<String>) : LanguageServerDescriptor<LanguageServer>("test", LanguageServer::class.java) {
    override fun createCommandLine(project: Project) = command
    override fun isSupported(file: VirtualFile) = file.extension == "test"
    /**
     * Parsed again on every read, so each caller gets a new object.
     */
    override val settings: JsonObject get() = gson.fromJson("""{"editor":{"tabSize":4}}""", JsonObject::class.java)
}

/**
 * Runs block on the Swing event dispatch thread, waits for it, and rethrows any exception on the
 * calling thread. invokeAndWait throws if it is called from that thread itself.
 */
fun <T> edt(block: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}

/**
 * options become the test server's arguments, command replaces the whole command line, and text is
 * the initial content of a.test.
 */
class Host(vararg options: String, command: List<String>? = null, text: String = "one two one\n") : AutoCloseable {
    val dir = Files.createTempDirectory("lsp").toRealPath()
    val project = Project(dir.toString())
    /**
     * Lifecycle events in the order the listener received them; next and poll consume them.
     */
    val events = LinkedBlockingQueue<String>()
    /**
     * Log entries already fetched but not yet matched. They are kept because each log command
     * drains the server's log.
     */
    private val received = ArrayList<String>()
    val file: VirtualFile
    val document get() = FileDocumentManager.getInstance().getDocument(file)!!

    init {
        Files.writeString(dir.resolve("a.test"), text)
        file = VirtualFileManager.getInstance().findFile(dir.resolve("a.test").toString())!!
        // Runs the server with this JVM's own java executable and classpath, starting the
        // file-level main of TestServer.kt.
        val java = ProcessHandle.current().info().command().get()
        // Registered on the project before the startup activity runs, so the activity finds the
        // descriptor.
        LanguageServerDescriptor.EP_NAME.registerExtension(
            TestDescriptor(command ?: listOf(java, "-cp", System.getProperty("java.class.path"), "dev.ide.lsp.test.TestServerKt", *options)),
            project,
        )
        // Subscribed before startup so that the first started or failed event is not missed.
        project.messageBus.connect().subscribe(LanguageServerManagerListener.TOPIC, object : LanguageServerManagerListener {
            override fun serverStarted(configuration: LanguageServerConfiguration<*>) { events += "started" }
            override fun serverRestarted(configuration: LanguageServerConfiguration<*>) { events += "restarted" }
            override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, attempt: Int, error: Throwable) { events += "failed $attempt" }
            override fun serverTerminated(configuration: LanguageServerConfiguration<*>) { events += "terminated" }
        })
        runBlocking { LanguageServerStartupActivity().execute(project) }
        // Opening the file in an editor is what makes the client send didOpen once the server is
        // up.
        edt { FileEditorManager.getInstance(project).openFile(file, true) }
    }

    /**
     * Expects exactly one server configuration and throws otherwise, for example after a failed
     * start or once restarts are used up.
     */
    val configuration get() = LanguageServerManager.getInstance(project).findServerConfigurations { true }.single()

    /**
     * Returns null if no event comes within 30 seconds.
     */
    fun next(): String? = events.poll(30, TimeUnit.SECONDS)

    /** Waits for the server to start and be sent the open file. */
    fun started() = also { if (next() != "started") fail<Unit>("not started"); awaitLog("didOpen") }

    /**
     * Sends workspace/executeCommand with the arguments and turns the server's answer into a
     * JsonElement with the shared gson.
     */
    fun command(name: String, vararg args: Any): JsonElement = gson.toJsonTree(runBlocking {
        configuration.sendRequestAsync { it.workspaceService.executeCommand(ExecuteCommandParams(name, args.toList())).await() }
    })

    /** The server's log entries from the first that starts with [prefix], once one has come. */
    fun awaitLog(prefix: String): List<String> {
        // Tries up to 100 times, 100 ms apart.
        repeat(100) {
            received += command("log").asJsonArray.map { it.asString }
            val index = received.indexOfFirst { it.startsWith(prefix) }
            // Entries before the match are dropped and the buffer is cleared, so a later call sees
            // only entries that arrive afterwards.
            if (index >= 0) return received.drop(index).also { received.clear() }
            Thread.sleep(100)
        }
        return fail("no $prefix in $received")
    }

    /**
     * The server keys its copies by the URI it received in didOpen, so the URI built here has to
     * have the same form.
     */
    fun serverText(): String = command("text", file.toNioPath().toUri().toString()).asString

    /**
     * Disposes only once, so a test may close the host itself and still leave it to use.
     */
    override fun close() {
        if (!project.isDisposed) project.dispose()
    }
}
