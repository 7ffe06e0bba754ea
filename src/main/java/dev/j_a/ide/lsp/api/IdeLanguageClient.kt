package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * The IDE's side of a language server connection: the documents it manages and the progress it shows.
 */
interface IdeLanguageClient {
    val workDoneSequence: IntWorkDoneSequence

    fun isManaged(uri: DocumentUri): Boolean

    /** Returns true when the file was not managed before. */
    fun manage(file: VirtualFile): Boolean

    fun unmanage(uri: DocumentUri): Boolean

    fun cancelProgress(params: Either<String, Int>)
}
