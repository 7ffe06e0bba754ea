// The example plays the host and no more: it makes a project for a file's folder, registers one
// descriptor for a real language server command, runs the start activity, opens the file, and
// then does what the session on standard input says, one command a line, as a user would:
//   rename LINE:COLUMN     rename at that place (the prompt for the new name reads the next line)
//   type LINE:COLUMN TEXT  type TEXT there (\n is a line break)
//   wait                   wait for the diagnostics of the document as it is now
//   sleep MILLISECONDS     wait
//   save | print | close   save the document, print its text, close its editor
// At the end of the input it disposes the project, which shuts the server down.
package dev.ide.lsp.example

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/** A language server for the files with the example file's extension, started by [command]. */
class ExampleDescriptor(private val command: List<String>, private val extension: String?) :
    LanguageServerDescriptor<LanguageServer>("example", LanguageServer::class.java) {
    /**
     * The command is passed through unchanged, the server's program first, for every project.
     */
    override fun createCommandLine(project: Project): List<String> = command

    /**
     * Matches by extension alone; when the example file has no extension both sides are null, so
     * only files without one are supported.
     */
    override fun isSupported(file: VirtualFile): Boolean = file.extension == extension
}

fun main(args: Array<String>) {
    if (args.size < 2) {
        System.err.println("usage: Example FILE SERVER-COMMAND...")
        exitProcess(2)
    }
    // The absolute form gives the file a parent folder even when it is given as a bare name such
    // as a.ts.
    val path = File(args[0]).absoluteFile
    val project = Project(path.parent)
    val file = VirtualFileManager.getInstance().findFile(path.path) ?: error("no file $path")
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    // Registered before the start activity runs, so the manager finds this descriptor when the
    // file's editor opens.
    LanguageServerDescriptor.EP_NAME.registerExtension(ExampleDescriptor(args.drop(1), file.extension))

    // Counted down on a start and on a failed start alike, so the wait below ends either way.
    val started = CountDownLatch(1)
    val diagnostics = LinkedBlockingQueue<PublishDiagnosticsParams>()
    // Follows the version the manager gives the document: both begin at 1 and go up by one per
    // change, so after two edits it is 3.
    var version = 1
    document.addDocumentListener(object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
            version++
        }
    })
    project.messageBus.connect().subscribe(LanguageServerManagerListener.TOPIC, object : LanguageServerManagerListener {
        override fun serverStarted(configuration: LanguageServerConfiguration<*>) {
            println("[server] started: ${configuration.serverInfo?.name} ${configuration.serverInfo?.version.orEmpty()}")
            started.countDown()
        }

        override fun serverRestarted(configuration: LanguageServerConfiguration<*>) {
            println("[server] restarted: ${configuration.serverInfo?.name}")
        }

        override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, attempt: Int, error: Throwable) {
            println("[server] start failed, attempt $attempt: $error")
            started.countDown()
        }

        override fun serverTerminated(configuration: LanguageServerConfiguration<*>) {
            println("[server] terminated: ${configuration.serverInfo?.name}")
        }
    })
    project.messageBus.connect().subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
        override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
            // Prints the file name and each diagnostic at its 1-based line and column, as places
            // are written in the session.
            println("[diagnostics ${params.uri.substringAfterLast('/')} v${params.version}] " + params.diagnostics.joinToString("; ") {
                "${it.range.start.line + 1}:${it.range.start.character + 1} ${it.severity}: ${it.message}"
            })
            // Queued for the wait command, which compares the versions.
            diagnostics.add(params)
        }
    })

    runBlocking {
        // Runs every registered post-startup activity, which is where the language server manager
        // is asked for; done before the file opens, so the manager's editor listener sees the
        // open.
        ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity").extensionList.forEach { it.execute(project) }
    }
    SwingUtilities.invokeAndWait { FileEditorManager.getInstance(project).openFile(file, true) }
    // The result is ignored: after 60 seconds without news the session goes on anyway.
    started.await(60, TimeUnit.SECONDS)
    val editor = FileEditorManager.getInstance(project).getEditor(file)!!

    // Turns a 1-based LINE:COLUMN into a document offset; 3:5 becomes the start offset of the
    // third line plus 4.
    fun offset(place: String): Int {
        val (line, column) = place.split(':').map { it.toInt() - 1 }
        return document.getLineStartOffset(line) + column
    }

    while (true) {
        val line = readLine() ?: break
        // The limit keeps the spaces inside TEXT: "type 2:1 a b" gives type, 2:1 and "a b".
        val words = line.trim().split(' ', limit = 3)
        println("> ${line.trim()}")
        // Unknown words, and an empty line, do nothing.
        when (words[0]) {
            "rename" -> {
                // The renamers read the place from the editor's caret.
                editor.caretModel.offset = offset(words[1])
                // Gives the renamer factories only the project, the editor and the file; every
                // other key is null.
                val context = object : DataContext {
                    @Suppress("UNCHECKED_CAST")
                    override fun <T> getData(key: DataKey<T>): T? = when (key) {
                        CommonDataKeys.PROJECT -> project
                        CommonDataKeys.EDITOR -> editor
                        CommonDataKeys.VIRTUAL_FILE -> file
                        else -> null
                    } as T?
                }
                val renamers = ExtensionPointName<RenamerFactory>("com.intellij.renamerFactory").extensionList
                    .flatMap { it.createRenamers(context) }
                // Only the first renamer that any factory offers is run, on the event dispatch
                // thread; with none, it says so.
                SwingUtilities.invokeAndWait { renamers.firstOrNull()?.performRename() ?: println("no renamer") }
            }
            "type" -> runBlocking {
                // The insertion passes through the document's listeners, which is how the manager
                // sends the change to the server.
                writeCommandAction(project, "Typing") { document.insertString(offset(words[1]), words[2].replace("\\n", "\n")) }
            }
            "wait" -> {
                // Drops diagnostics for older versions until one for this version or later, or one
                // without a version, arrives; at version 3 a queued v2 is dropped and v3 ends the
                // wait. Thirty seconds with nothing received also end it.
                val expected = version
                while (diagnostics.poll(30, TimeUnit.SECONDS)?.let { it.version != null && it.version < expected } == true) continue
            }
            "sleep" -> Thread.sleep(words[1].toLong())
            "save" -> SwingUtilities.invokeAndWait { FileDocumentManager.getInstance().saveDocument(document) }
            "print" -> println(document.getText())
            "close" -> SwingUtilities.invokeAndWait { FileEditorManager.getInstance(project).closeFile(file) }
        }
    }
    project.dispose()
    println("[project] disposed")
    // Ends the process even if threads of the host are still alive.
    exitProcess(0)
}
