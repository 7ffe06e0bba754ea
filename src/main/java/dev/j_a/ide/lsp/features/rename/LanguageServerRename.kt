package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Gives the host the language server renamer for an editor whose file has a running server. */
class LanguageServerRenamerFactory : RenamerFactory {
    override fun createRenamers(dataContext: DataContext): Collection<Renamer> {
        val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return emptyList()
        val file = dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return emptyList()
        if (dataContext.getData(CommonDataKeys.EDITOR) == null) return emptyList()
        val servers = LanguageServerManager.getInstance(project).findServerConfigurations { it.descriptor.isSupported(file) }
        return if (servers.isEmpty()) emptyList() else listOf(LanguageServerChoosingRenamer(dataContext))
    }
}

/** Renames through every server in [matching] (the unit-test rename). */
internal suspend fun renameEverywhere(
    matching: List<LanguageServerConfiguration<*>>,
    renamer: LanguageServerChoosingRenamer,
    fileUri: DocumentUri,
    newName: String,
    document: Document,
    offset: Int,
) {
    for (configuration in matching) {
        val position = readAction { configuration.positionEncoding.offsetToPosition(document, offset) }
        withContext(Dispatchers.EDT) { renamer.sendRename(configuration, fileUri.asIdentifier(), position, newName) }
    }
}

/** Starts linked editing: an edit in one of the target's ranges is repeated in the others, until an edit falls outside them. */
internal fun applyLinkedEditing(editor: Editor, target: LinkedEditingRangeTarget) {
    val configuration = LanguageServerManager.getInstance(editor.project)
        .findServerConfigurations { it.id == target.configurationId }
        .firstOrNull() ?: return
    val ranges = target.ranges.ranges
        .map { configuration.positionEncoding.rangeToTextRange(editor.document, it) }
        .sortedBy { it.startOffset }
        .map { intArrayOf(it.startOffset, it.endOffset) }
    editor.document.addDocumentListener(LinkedEditingListener(editor.document, ranges))
}

private class LinkedEditingListener(private val document: Document, private val ranges: List<IntArray>) : DocumentListener {
    private var mirroring = false

    override fun documentChanged(event: DocumentEvent) {
        if (mirroring) return
        val start = event.offset
        val edited = ranges.indexOfFirst { start >= it[0] && start + event.oldLength <= it[1] }
        if (edited < 0) {
            document.removeDocumentListener(this)
            return
        }
        val delta = event.newLength - event.oldLength
        val inRange = start - ranges[edited][0]
        grow(edited, delta)
        mirroring = true
        try {
            for (index in ranges.indices.filter { it != edited }) {
                val offset = ranges[index][0] + inRange
                document.replaceString(offset, offset + event.oldLength, event.newFragment)
                grow(index, delta)
            }
        } finally {
            mirroring = false
        }
    }

    /** The range at [index] changed length by [delta]; the ranges after it move. */
    private fun grow(index: Int, delta: Int) {
        ranges[index][1] += delta
        for (later in index + 1 until ranges.size) {
            ranges[later][0] += delta
            ranges[later][1] += delta
        }
    }
}
