// Stand-in for the IDE's documents and editors: text with listeners and a read-only flag, an
// editor with a caret.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class Document(text: CharSequence) {
    private val text = StringBuilder(text)
    private val listeners = CopyOnWriteArrayList<DocumentListener>()

    var isWritable = true
        private set

    val charsSequence: CharSequence get() = text
    val textLength: Int get() = text.length
    val lineCount: Int get() = text.count { it == '\n' } + 1

    fun getText(): String = text.toString()

    fun setReadOnly(readOnly: Boolean) {
        isWritable = !readOnly
    }

    fun getLineNumber(offset: Int): Int = (0 until offset).count { text[it] == '\n' }

    /**
     * There is no range check: a line past the last one does not throw here, while the IDE does.
     */
    fun getLineStartOffset(line: Int): Int {
        var offset = 0
        repeat(line) { offset = text.indexOf("\n", offset) + 1 }
        return offset
    }

    fun getLineEndOffset(line: Int): Int = text.indexOf("\n", getLineStartOffset(line)).let { if (it < 0) text.length else it }

    fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

    /**
     * Needs no write action, unlike the IDE, which requires one for any document change.
     */
    fun replaceString(start: Int, end: Int, s: CharSequence) {
        if (!isWritable) throw ReadOnlyModificationException(this, null)
        val event = DocumentEvent(this, start, text.substring(start, end), s.toString())
        listeners.forEach { it.beforeDocumentChange(event) }
        text.replace(start, end, s.toString())
        listeners.forEach { it.documentChanged(event) }
    }

    fun addDocumentListener(listener: DocumentListener) = listeners.add(listener)

    fun removeDocumentListener(listener: DocumentListener) = listeners.remove(listener)
}

class ReadOnlyModificationException(val document: Document, message: String?) :
    RuntimeException(message ?: "Document is read-only")

class CaretModel(var offset: Int = 0)

class Editor(val project: Project, val virtualFile: VirtualFile, val document: Document) {
    val caretModel = CaretModel()
}
