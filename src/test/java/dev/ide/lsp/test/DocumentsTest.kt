/*
 * Tests that editor documents stay in sync with the server: open, change, save and close
 * notifications, incremental changes counted in each position encoding, pushed diagnostics and
 * refresh requests reaching project listeners, and workspace edits from the server. Edits are made
 * through Host.type, and the server's own copy of the text is read back to compare. eventually
 * retries a condition for up to about ten seconds for events that have no reply to wait on.
 */
package dev.ide.lsp.test

import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

class DocumentsTest {
    /**
     * Replaces remove chars at offset with text inside a write command action, the path the
     * platform requires for document edits.
     */
    private fun Host.type(offset: Int, text: String, remove: Int = 0) = runBlocking {
        writeCommandAction(project, "Typing") { document.replaceString(offset, offset + remove, text) }
    }

    @Test
    fun `open, change, save and close reach the server`() {
        Host("save").use { host ->
            assertEquals("started", host.next())
            assertEquals("didOpen ${DocumentUri.of(host.file)} test 1", host.awaitLog("didOpen").first())
            // "one two one\n" becomes "one 2 two one\n", which is document version 2.
            host.type(4, "2 ")
            assertEquals("didChange 2", host.awaitLog("didChange").first())
            assertEquals("one 2 two one\n", host.serverText())
            // The save option makes the server ask for the text on save, so didSave carries the
            // saved contents.
            edt { FileDocumentManager.getInstance().saveDocument(host.document) }
            assertEquals("didSave one 2 two one\n", host.awaitLog("didSave").first())
            assertEquals("one 2 two one\n", Files.readString(host.file.toNioPath()))
            edt { FileEditorManager.getInstance(host.project).closeFile(host.file) }
            assertEquals("didClose ${DocumentUri.of(host.file)}", host.awaitLog("didClose").first())
        }
    }

    @Test
    fun `changes follow the server's sync kind and position encoding`() {
        // The text mixes one-char, two-byte and surrogate-pair code points, so each encoding
        // counts the same edit differently.
        for (options in listOf(arrayOf("sync=1"), arrayOf("encoding=utf-8"), arrayOf("encoding=utf-32"), arrayOf("encoding=utf-16"))) {
            Host(*options, text = "a\uD83D\uDE00é b\n\uD83D\uDE00c\n").use { host ->
                host.started()
                host.type(3, "x")
                // This replaces b, which is now at offset 6 after the earlier x. In UTF-8 its
                // range is character 9 to 10 (a 1, emoji 4, x 1, é 2, space 1), in UTF-16 6 to 7,
                // and in UTF-32 5 to 6.
                host.type(6, "\uD83D\uDE00", remove = 1)
                host.type(11, "\né")
                // Three edits after version 1 make version 4.
                host.awaitLog("didChange 4")
                // The server applies each range in its own unit count, so any miscount in the
                // client shows up as a different text.
                assertEquals(host.document.getText(), host.serverText(), options[0])
            }
        }
        // With sync kind 0 the edit sends no didChange, but closing the editor still sends
        // didClose.
        Host("sync=0").use { host ->
            host.started()
            host.type(0, "x")
            edt { FileEditorManager.getInstance(host.project).closeFile(host.file) }
            assertEquals(listOf("didClose"), host.awaitLog("did").map { it.substringBefore(' ') })
        }
    }

    @Test
    fun `position encodings count the characters of a line in their own units`() {
        val document = Document("a\uD83D\uDE00é\nb")
        for ((encoding, character) in listOf(PositionEncoding.Utf8 to 7, PositionEncoding.Utf16 to 4, PositionEncoding.Utf32 to 3)) {
            assertEquals(Position(0, character), encoding.offsetToPosition(document, 4))
            assertEquals(4, encoding.positionToOffset(document, Position(0, character)))
            assertEquals(Position(1, 1), encoding.offsetToPosition(document, 6))
            assertEquals(4, encoding.positionToOffset(document, Position(0, 99)), "clamped to the line")
            assertEquals(6, encoding.positionToOffset(document, Position(5, 0)), "clamped to the document")
        }
        // An absent id falls back to UTF-16.
        assertEquals(PositionEncoding.Utf16, PositionEncoding.of(null))
    }

    @Test
    fun `pushed diagnostics and refresh requests reach their listeners`() {
        Host().use { host ->
            host.started()
            val heard = CopyOnWriteArrayList<String>()
            host.project.messageBus.connect().subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
                override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
                    heard += params.diagnostics.single().message
                }
            })
            host.project.messageBus.connect().subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
                override fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: LanguageServerRefreshListener.EditorRefreshReason, uri: DocumentUri?) {
                    heard += "$reason ${uri?.uri?.substringAfterLast('/')}"
                }
            })
            host.command("diagnostics", DocumentUri.of(host.file).uri, "bad")
            host.command("refresh")
            // Seven entries: the diagnostic's message, one refresh for the file whose diagnostics
            // were pushed, and one for each of the five refresh requests, which carry no URI.
            eventually { heard.size == 7 }
            assertEquals(
                listOf("bad", "TextDocumentPushDiagnostics a.test", "SemanticTokens null", "CodeLenses null", "InlayHints null", "InlayValues null", "WorkspaceDiagnostics null"),
                heard,
            )
        }
    }

    @Test
    fun `the server's workspace edits change documents and files, checked before any is applied`() {
        Host().use { host ->
            host.started()
            // Path.toUri of an existing directory ends with a slash, so file names are appended
            // directly.
            val dir = host.dir.toUri().toString()
            Files.writeString(host.dir.resolve("c.txt"), "c")
            Files.writeString(host.dir.resolve("e.txt"), "e")
            val a = DocumentUri.of(host.file).uri
            // Both text edits refer to the original text: "one" at 0..3 becomes 1 and "one" at
            // 8..11 becomes 3, giving "1 two 3\n". Then b.txt is created, c.txt is renamed to
            // d.txt and e.txt is deleted.
            val edit = """{"documentChanges":[
                {"textDocument":{"uri":"$a","version":null},"edits":[{"range":{"start":{"line":0,"character":0},"end":{"line":0,"character":3}},"newText":"1"},
                 {"range":{"start":{"line":0,"character":8},"end":{"line":0,"character":11}},"newText":"3"}]},
                {"kind":"create","uri":"${dir}b.txt"},{"kind":"rename","oldUri":"${dir}c.txt","newUri":"${dir}d.txt"},{"kind":"delete","uri":"${dir}e.txt"}]}"""
            assertTrue(host.command("applyEdit", edit).asBoolean)
            assertEquals("1 two 3\n", host.document.getText())
            assertEquals("1 two 3\n", host.serverText())
            assertEquals(listOf(true, false, true, false), listOf("b", "c", "d", "e").map { Files.exists(host.dir.resolve("$it.txt")) })

            val readOnly = FileDocumentManager.getInstance().getDocument(VirtualFileManager.getInstance().findFile("${host.dir}/d.txt")!!)!!
            // Makes d.txt's document read-only, so an edit that touches it cannot be applied.
            readOnly.setReadOnly(true)
            val changes = """{"changes":{"$a":[{"range":{"start":{"line":0,"character":0},"end":{"line":0,"character":1}},"newText":"9"}],
                "${dir}d.txt":[{"range":{"start":{"line":0,"character":0},"end":{"line":0,"character":0}},"newText":"9"}]}}"""
            // The edit touching a.test and the read-only d.txt fails as a whole, and a.test keeps
            // its text, so nothing was applied before the check.
            assertThrows(Exception::class.java) { host.command("applyEdit", changes) }
            assertEquals("1 two 3\n", host.document.getText())
            readOnly.setReadOnly(false)
            // Once d.txt is writable again the same edit applies, and a.test's leading 1 becomes
            // 9.
            assertTrue(host.command("applyEdit", changes).asBoolean)
            assertEquals("9 two 3\n", host.document.getText())
        }
    }
}

/**
 * Polls up to 100 times, 100 ms apart, and returns as soon as the condition holds; after about ten
 * seconds it throws AssertionError.
 */
fun eventually(condition: () -> Boolean) {
    repeat(100) {
        if (condition()) return
        Thread.sleep(100)
    }
    throw AssertionError("condition not met")
}
