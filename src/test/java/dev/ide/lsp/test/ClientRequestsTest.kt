/*
 * Tests the requests and notifications that the server sends to the client. Each test starts a
 * Host, which launches the test server process. Through host.command it then makes the server call
 * back into the client for registrations, messages, showDocument, folders, configuration, work
 * done progress and partial results. The assertions expect notifications, dialogs and debug log
 * lines to be printed to standard out or err, so captured swaps those streams for the length of a
 * block.
 */
package dev.ide.lsp.test

import com.google.gson.JsonArray
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import dev.ide.lsp.impl.LanguageServerWrapper
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

class ClientRequestsTest {
    /**
     * Redirects System.out or System.err into a buffer for the block and restores the old stream
     * in finally, even when an assertion in the block fails.
     */
    private fun captured(stream: String, block: (ByteArrayOutputStream) -> Unit) {
        val buffer = ByteArrayOutputStream()
        val old = if (stream == "out") System.out else System.err
        // Autoflush is on, so text printed on other threads shows up in buffer.toString() while
        // eventually is still polling.
        if (stream == "out") System.setOut(PrintStream(buffer, true)) else System.setErr(PrintStream(buffer, true))
        try {
            block(buffer)
        } finally {
            if (stream == "out") System.setOut(old) else System.setErr(old)
        }
    }

    @Test
    fun `registrations decide what the server supports for a file`() {
        Host().use { host ->
            host.started()
            // Kept as a lambda so that support is asked again after each registration change.
            val rename = { host.configuration.isSupported(host.file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename) }
            assertFalse(rename())
            host.command("register", "textDocument/rename", "other", """{"documentSelector":[{"pattern":"**/*.other"}]}""")
            assertFalse(rename())
            host.command("register", "textDocument/rename", "r1", """{"documentSelector":[{"language":"test","pattern":"**/*.test"}]}""")
            assertTrue(rename())
            // The rename registration's options carry no prepareProvider, so prepareRename stays
            // unsupported.
            assertFalse(host.configuration.isSupported(host.file, ServerFeatures.TextDocument.prepareRename, null))
            // Unregistering by id r1 removes the only matching registration, and support returns
            // to false.
            host.command("unregister", "textDocument/rename", "r1")
            assertFalse(rename())
        }
    }

    @Test
    fun `messages, dialogs and documents reach the user`() {
        Host().use { host ->
            host.started()
            captured("out") { out ->
                host.command("showMessage", "hello")
                // showMessage is a notification with no reply to wait for, so the test polls for
                // the printed line.
                eventually { "[notification WARNING] test-server: hello" in out.toString() }
            }
            // The Info-level logMessage line is expected on standard err only while this debug
            // property is set; the property is cleared afterwards.
            System.setProperty("idea.log.debug", "true")
            captured("err") { err ->
                host.command("logMessage", "note")
                eventually { "logMessage [Info]: note" in err.toString() }
            }
            System.clearProperty("idea.log.debug")
            val input = System.`in`
            captured("out") { out ->
                System.setIn(ByteArrayInputStream("2\n".toByteArray()))
                assertEquals("B", host.command("showMessageRequest", "pick", "A", "B").asString)
                assertTrue("test-server: pick" in out.toString())
                // Empty input means there is no answer, and the request returns null as if
                // cancelled.
                System.setIn(ByteArrayInputStream(ByteArray(0)))
                assertTrue(host.command("showMessageRequest", "pick", "A").isJsonNull, "cancelled")
            }
            System.setIn(input)
            // In unit-test mode the request returns null without reading input.
            System.setProperty("idea.is.unit.test", "true")
            assertTrue(host.command("showMessageRequest", "pick", "A").isJsonNull, "unit-test mode")
            System.clearProperty("idea.is.unit.test")

            // showDocument on an existing file opens it in a second editor. The client then sends
            // didOpen for it with language test and version 1.
            Files.writeString(host.dir.resolve("b.test"), "b")
            assertTrue(host.command("showDocument", host.dir.resolve("b.test").toUri().toString()).asBoolean)
            assertEquals(listOf("a.test", "b.test"), FileEditorManager.getInstance(host.project).openFiles.map { it.name })
            assertTrue(host.awaitLog("didOpen").single().endsWith("b.test test 1"))
            // A file that does not exist gives false.
            assertFalse(host.command("showDocument", host.dir.resolve("none.test").toUri().toString()).asBoolean)
        }
    }

    @Test
    fun `workspace folders and configuration come from the descriptor`() {
        Host().use { host ->
            host.started()
            // The only workspace folder is the project directory.
            assertEquals(listOf(host.dir.toUri().toString()), host.command("folders").asJsonArray.map { it.asString })
            // Sections are looked up in the descriptor's settings {"editor":{"tabSize":4}}. A
            // dotted path reaches the number 4, editor gives the whole object, and an unknown
            // section gives JSON null; the server returns each as its toString.
            assertEquals(listOf("4", "{\"tabSize\":4}", "null"), host.command("configuration", "editor.tabSize", "editor", "missing").asJsonArray.map { it.asString })
        }
    }

    @Test
    fun `work done progress is shown from begin to end and cancelled from the IDE`() {
        Host().use { host ->
            host.started()
            host.command("progress", "t1")
            // Begin and report produce one running indicator: the title becomes text, the message
            // becomes text2, and 50 percent becomes fraction 0.5.
            val indicator = ProgressIndicatorBase.running.single()
            assertEquals(listOf("Indexing", "half", "0.5"), listOf(indicator.text, indicator.text2, indicator.fraction.toString()))
            (host.configuration as LanguageServerWrapper<*>).client.cancelProgress(Either.forLeft("t1"))
            assertEquals("cancel t1", host.awaitLog("cancel").first())
            host.command("progress", "t2")
            // Cancelling the indicator itself also sends cancel. The single() calls show that
            // cancelled indicators no longer count as running.
            ProgressIndicatorBase.running.single().cancel()
            assertEquals("cancel t2", host.awaitLog("cancel").first())
            // With a second argument the server also sends end, which removes the indicator.
            host.command("progress", "t3", "end")
            assertTrue(ProgressIndicatorBase.running.isEmpty())
            host.command("progress", "t4")
            val last = ProgressIndicatorBase.running.single()
            // Disposing the project cancels an indicator that is still running.
            host.close()
            assertTrue(last.isCanceled)
        }
    }

    @Test
    fun `partial results arrive through the channel, which ends after the request`() {
        Host().use { host ->
            host.started()
            // For both queries the server sends the batches first and second before it answers;
            // for fail it then answers with an error.
            for (query in listOf("q", "fail")) {
                val channel = Channel<JsonArray?>(Channel.UNLIMITED)
                val params = WorkspaceSymbolParams(query)
                // Wrapped in runCatching because the fail query makes the request throw
                // ResponseErrorException.
                val request = runCatching {
                    runBlocking { host.configuration.sendPartialResultRequestAsync(params, channel) { it.workspaceService.symbol(params).await() } }
                }
                assertEquals(query == "fail", request.exceptionOrNull() is ResponseErrorException)
                // toList returns only once the channel is closed, so this shows the channel ends
                // after the request, even a failed one; the timeout keeps a missing close from
                // hanging the test.
                val batches = runBlocking { withTimeout(10_000) { channel.toList() } }
                assertEquals(listOf("first", "second"), batches.map { it!![0].asJsonObject["name"].asString })
            }
        }
    }
}
