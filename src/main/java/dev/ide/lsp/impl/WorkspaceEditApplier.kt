package dev.ide.lsp.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.TextDocumentEdit
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.io.File
import java.io.FileNotFoundException
import java.net.URI

/**
 * Applies the workspace edits of language servers to the documents of the files they name.
 */
object WorkspaceEditApplier {
    /**
     * Applies `documentChanges` (text edits, create, rename and delete of files) or else `changes`.
     * Text edits of all documents are checked before any is applied; a read-only document throws
     * [ReadOnlyModificationException]. Runs on the event thread, in a write command.
     */
    fun applyWorkspaceEdit(positionEncoding: PositionEncoding, edit: WorkspaceEdit) {
        val operations = edit.documentChanges ?: edit.changes.orEmpty().map { (uri, edits) ->
            Either.forLeft(TextDocumentEdit(VersionedTextDocumentIdentifier(uri, null), edits))
        }
        for (operation in operations.filter { it.isLeft }) {
            val document = document(operation.left.textDocument.uri) ?: continue
            if (!document.isWritable) throw ReadOnlyModificationException(document, null)
        }
        for (operation in operations) {
            if (operation.isLeft) {
                val textEdit = operation.left
                val document = document(textEdit.textDocument.uri) ?: throw FileNotFoundException(textEdit.textDocument.uri)
                textEdit.edits
                    .mapIndexed { index, it -> Triple(positionEncoding.rangeToTextRange(document, it.range), index, it.newText) }
                    .sortedWith(compareByDescending<Triple<com.intellij.openapi.util.TextRange, Int, String>> { it.first.startOffset }.thenByDescending { it.second })
                    .forEach { (range, _, text) -> document.replaceString(range.startOffset, range.endOffset, text) }
                continue
            }
            when (val resource = operation.right) {
                is CreateFile -> {
                    val existing = file(resource.uri)
                    if (existing != null) {
                        if (resource.options?.overwrite == true) existing.setBinaryContent(ByteArray(0), this)
                        continue
                    }
                    val target = File(URI(DocumentUri.of(resource.uri).uri))
                    target.parentFile.mkdirs()
                    VirtualFileManager.getInstance().findFile(target.parent)!!.createChildData(this, target.name)
                }
                is RenameFile -> {
                    val file = file(resource.oldUri) ?: throw FileNotFoundException(resource.oldUri)
                    file.rename(this, File(URI(DocumentUri.of(resource.newUri).uri)).name)
                }
                is DeleteFile -> file(resource.uri)?.delete(this)
            }
        }
    }

    private fun file(uri: String): VirtualFile? = VirtualFileManager.getInstance().findFileByUrl(DocumentUri.of(uri).uri)

    private fun document(uri: String): Document? = file(uri)?.let { FileDocumentManager.getInstance().getDocument(it) }
}
