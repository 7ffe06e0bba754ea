// Stand-in for the IDE: the documents of files (saved to disk on request) and the editors
// open in a project, whose opening and closing reach `FileEditorManagerListener`s.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()

    fun getDocument(file: VirtualFile): Document? =
        if (file.isDirectory || !file.exists()) null
        else documents.computeIfAbsent(file) { Document(String(it.contentsToByteArray())) }

    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    /**
     * Always writes the text, even when nothing changed, while the IDE saves only a document with
     * unsaved changes.
     */
    fun saveDocument(document: Document) {
        val file = getFile(document) ?: return
        println("[save] ${file.name}")
        file.setBinaryContent(document.getText().toByteArray(), this, isFromSave = true)
    }

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance(): FileDocumentManager = instance
    }
}

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}

    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
        @JvmField
        val FILE_EDITOR_MANAGER = Topic("file editor", FileEditorManagerListener::class.java)
    }
}

class FileEditorManager(val project: Project) {
    private val editors = LinkedHashMap<VirtualFile, Editor>()

    val openFiles: Array<VirtualFile> get() = synchronized(editors) { editors.keys.toTypedArray() }

    fun getEditor(file: VirtualFile): Editor? = synchronized(editors) { editors[file] }

    /** Opens [file] in an editor on the event thread; the listeners hear of a newly opened file. */
    fun openFile(file: VirtualFile, focusEditor: Boolean): List<Editor> {
        ThreadingAssertions.assertEventDispatchThread()
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return emptyList()
        var opened = false
        val editor = synchronized(editors) {
            editors.getOrPut(file) { opened = true; Editor(project, file, document) }
        }
        if (opened) {
            println("[editor] opened ${file.name}" + if (focusEditor) " (focused)" else "")
            project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
        }
        return listOf(editor)
    }

    fun closeFile(file: VirtualFile) {
        ThreadingAssertions.assertEventDispatchThread()
        if (synchronized(editors) { editors.remove(file) } != null) {
            println("[editor] closed ${file.name}")
            project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}
