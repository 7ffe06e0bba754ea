package dev.j_a.ide.lsp.kotlin.services

import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

/**
 * The lsp4j proxy of a language server, with suspending lifecycle requests.
 */
class SuspendingLanguageServer<out T : LanguageServer>(val remote: T) {
    suspend fun initialize(params: InitializeParams): InitializeResult = remote.initialize(params).await()

    fun initialized(params: InitializedParams) = remote.initialized(params)

    suspend fun shutdown(): Any? = remote.shutdown().await()

    fun exit() = remote.exit()

    val textDocumentService: TextDocumentService get() = remote.textDocumentService

    val workspaceService: WorkspaceService get() = remote.workspaceService

    fun cancelProgress(params: WorkDoneProgressCancelParams) = remote.cancelProgress(params)
}
