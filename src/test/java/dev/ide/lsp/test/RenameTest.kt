/*
 * Tests rename and linked editing by creating the platform renamer from the single RenamerFactory
 * extension, with a hand-built DataContext that holds the project, editor and file. The name
 * prompt reads from System.in and messages print to System.out, so rename swaps both streams and
 * returns what was printed. Answering "test" takes the TestableRenamer path with a fixed new name
 * instead of the prompt.
 */
package dev.ide.lsp.test

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class RenameTest {
    /**
     * Puts the caret at offset and expects exactly one factory and one renamer for that context.
     */
    private fun Host.rename(offset: Int, answer: String = ""): String {
        val editor = FileEditorManager.getInstance(project).getEditor(file)!!
        editor.caretModel.offset = offset
        val context = object : DataContext {
            @Suppress("UNCHECKED_CAST")
            override fun <T> getData(key: DataKey<T>): T? =
                mapOf<DataKey<*>, Any>(CommonDataKeys.PROJECT to project, CommonDataKeys.EDITOR to editor, CommonDataKeys.VIRTUAL_FILE to file)[key] as T?
        }
        val renamer: Renamer = ExtensionPointName<RenamerFactory>("com.intellij.renamerFactory").extensionList.single().createRenamers(context).single()
        val out = ByteArrayOutputStream()
        // An empty answer leaves the prompt with no input, which cancels the rename.
        val (input, output) = System.`in` to System.out
        System.setIn(ByteArrayInputStream(answer.toByteArray()))
        System.setOut(PrintStream(out, true))
        try {
            edt { if (answer == "test") (renamer as TestableRenamer).performRename("uno") else renamer.performRename() }
        } finally {
            System.setIn(input)
            System.setOut(output)
        }
        return out.toString()
    }

    private fun Host.type(offset: Int, text: String) = runBlocking { writeCommandAction(project, "Typing") { document.insertString(offset, text) } }

    @Test
    fun `the interactive rename asks for the new name and applies the server's edit`() {
        Host("rename").use { host ->
            host.started()
            // Offset 9 lies inside the second "one", and the prompt offers that word as the
            // default name.
            assertTrue("[input] Rename: New name: [one]" in host.rename(9))
            assertEquals("one two one\n", host.document.getText(), "cancelled")
            // The server's edit replaces every whole-word "one", so both are renamed.
            host.rename(9, "uno\n")
            assertEquals("uno two uno\n", host.document.getText())
            host.awaitLog("didChange")
            assertEquals("uno two uno\n", host.serverText())
        }
    }

    @Test
    fun `linked editing repeats an edit in the other ranges until an edit falls outside them`() {
        Host("linked").use { host ->
            host.started()
            // With the linked server, this sets up linked editing over the ranges the server
            // returns for the word at offset 1, the two "one"s.
            host.rename(1)
            host.type(1, "x")
            assertEquals("oxne two oxne\n", host.document.getText())
            // Offset 6 is inside "two", outside the linked ranges. That edit ends the linking, so
            // the q typed at 0 is not repeated.
            host.type(6, "!")
            host.type(0, "q")
            assertEquals("qoxne t!wo oxne\n", host.document.getText())
        }
    }

    @Test
    fun `a failed rename is reported to the user`() {
        Host("rename", text = "one two one\n\n").use { host ->
            host.started()
            // The new name "error" makes the server answer with error -32803, and the angle
            // brackets in its message are printed as HTML entities.
            assertTrue("[notification ERROR] Rename failed: The language server answered with error -32803: cannot &lt;rename&gt;" in host.rename(1, "error\n"))
            // Offset 12 is the empty second line, where prepareRename finds no word.
            assertTrue("[hint a.test] No language server can rename the symbol at the caret" in host.rename(12))
            host.document.setReadOnly(true)
            // A read-only document makes the rename fail with a notification and leaves the text
            // unchanged.
            assertTrue("[notification ERROR] Rename failed: The file is read-only" in host.rename(1, "uno\n"))
            assertEquals("one two one\n\n", host.document.getText())
        }
    }

    @Test
    fun `the unit-test rename renames through every server that can`() {
        Host("rename").use { host ->
            host.started()
            System.setProperty("idea.is.unit.test", "true")
            // The unit-test property is set only around the rename and cleared even if it throws.
            try {
                host.rename(1, "test")
            } finally {
                System.clearProperty("idea.is.unit.test")
            }
            assertEquals("uno two uno\n", host.document.getText())
        }
    }
}
