package dev.ide.lsp.impl

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.WorkspaceFolder

/** Maps a folder of the IDE to an LSP workspace folder. */
internal object WorkspaceFolderMapper {
    fun map(folder: VirtualFile): WorkspaceFolder = WorkspaceFolder(DocumentUri.of(folder).uri, folder.name)
}
