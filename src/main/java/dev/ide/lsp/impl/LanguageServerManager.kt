/*
 * Follows the project's editors and file system events and turns them into language server
 * traffic: opening a supported file starts its descriptor's server once, and each start or restart
 * opens every supported editor file after initialize. Document edits are caught before they are
 * applied, numbered per URI and sent to each managing server as full or incremental changes; saves
 * and watched file changes go only to the servers that asked for them. Every message is launched
 * on its wrapper's scope, so it reaches that server in order. Disposing shuts all servers down,
 * then cancels the start tasks.
 */
package dev.ide.lsp.impl

import com.google.gson.JsonElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import dev.editor.ide.lsp.features.documentSynchronization.RegisterWatchersAction
import dev.editor.ide.lsp.features.documentSynchronization.SendDidChangeWatchedFilesChangeApplier
import dev.editor.ide.lsp.features.documentSynchronization.SendDocumentChangeAction
import dev.editor.ide.lsp.features.documentSynchronization.SendDocumentCloseAction
import dev.editor.ide.lsp.features.documentSynchronization.SendDocumentSaveAction
import dev.editor.ide.lsp.features.documentSynchronization.SendWatchedFilesChangedAction
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.services.LanguageServer
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import dev.j_a.ide.lsp.api.LanguageServerManager as LanguageServerManagerApi

/**
 * Starts, restarts and shuts down the project's language servers, and keeps the documents open
 * in editors in sync with them.
 */
class LanguageServerManager(val project: Project) : LanguageServerManagerApi, Disposable {
    /**
     * SupervisorJob keeps one failed start from cancelling the others; dispose cancels what is
     * left.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * One wrapper per descriptor id, kept across restarts of that server.
     */
    private val servers = ConcurrentHashMap<String, LanguageServerWrapper<LanguageServer>>()
    /**
     * Versions are never removed, so a reopened document continues from its last number rather
     * than starting again at 1.
     */
    private val versions = ConcurrentHashMap<DocumentUri, AtomicInteger>()
    /**
     * Makes sure the shared listener is added once per document, however many servers open it.
     */
    private val listenedDocuments = ConcurrentHashMap.newKeySet<com.intellij.openapi.editor.Document>()
    /**
     * The Gson of the lsp4j JSON handler carries lsp4j's type adapters, which the registration
     * options need.
     */
    private val gson = MessageJsonHandler(emptyMap()).gson

    private val documentListener = object : DocumentListener {
        // Before, not after: an incremental range must point into the old text, which is gone once
        // the change is applied.
        override fun beforeDocumentChange(event: DocumentEvent) = documentChanging(event)
    }

    init {
        // Both subscriptions end with the manager's disposal.
        project.messageBus.connect(this).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
            override fun fileOpened(source: FileEditorManager, file: VirtualFile) = openFile(file)

            override fun fileClosed(source: FileEditorManager, file: VirtualFile) = closeFile(file)
        })
        ApplicationManager.getApplication().messageBus.connect(this).subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
            override fun after(events: List<VFileEvent>) = filesChanged(events)
        })
        // Editors opened before the manager existed would otherwise never reach a server.
        FileEditorManager.getInstance(project).openFiles.forEach(::openFile)
    }

    override fun findServerConfigurations(filter: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>> =
        servers.values.filter { it.isRunning && filter(it) }

    /** Starts the server of each descriptor that supports [file], or opens the file in a running one. */
    private fun openFile(file: VirtualFile) {
        for (descriptor in LanguageServerDescriptor.EP_NAME.extensionList.filter { it.isSupported(file) }) {
            var created = false
            // Only the call that creates the wrapper starts it; a file opened while the server
            // starts is left to startServer, which opens the editor files once the server runs.
            val wrapper = servers.computeIfAbsent(descriptor.id) { created = true; LanguageServerWrapper(project, descriptor) }
            if (created) {
                scope.launch { StartServerLambda(this@LanguageServerManager, wrapper, 1) }
            } else if (wrapper.isRunning) {
                openDocument(wrapper, file)
            }
        }
    }

    private fun openDocument(wrapper: LanguageServerWrapper<*>, file: VirtualFile) {
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        // A false from manage leaves the file unopened in this server.
        if (!wrapper.client.manage(file)) return
        if (listenedDocuments.add(document)) document.addDocumentListener(documentListener)
        val uri = DocumentUri.of(file)
        // The document's current version, not a new one: opening does not count as a change.
        val item = TextDocumentItem(uri.uri, wrapper.descriptor.getLanguageId(file), version(uri).get(), document.getText())
        wrapper.coroutineScope.launch { wrapper.server.textDocumentService.didOpen(DidOpenTextDocumentParams(item)) }
    }

    private fun closeFile(file: VirtualFile) {
        val uri = DocumentUri.of(file)
        for (wrapper in servers.values.filter { it.isRunning && it.client.isManaged(uri) }) {
            if (wrapper.client.unmanage(uri)) {
                wrapper.coroutineScope.launch { with(SendDocumentCloseAction(uri)) { wrapper.server.invoke() } }
            }
        }
    }

    private fun version(uri: DocumentUri): AtomicInteger = versions.computeIfAbsent(uri) { AtomicInteger(1) }

    /** Sends a change of a managed document, before it is made, as each server's sync kind asks. */
    private fun documentChanging(event: DocumentEvent) {
        // Documents without a file, and files no running server manages, are not numbered or sent.
        val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
        val uri = DocumentUri.of(file)
        val managing = servers.values.filter { it.isRunning && it.client.isManaged(uri) }
        if (managing.isEmpty()) return
        // One new version shared by all servers: opened as v1, the first edit is sent as v2.
        val identifier = VersionedTextDocumentIdentifier(uri.uri, version(uri).incrementAndGet())
        val document = event.document
        // Built only if some server wants full text, by applying the edit to the old text: "abc"
        // with "X" inserted at offset 1 gives "aXbc".
        val newText by lazy {
            StringBuilder(document.charsSequence).replace(event.offset, event.offset + event.oldLength, event.newFragment.toString()).toString()
        }
        for (wrapper in managing) {
            val sync = wrapper.client.capabilitiesStore.serverCapabilities?.textDocumentSync
            // A missing sync setting counts as None; the options form gives its change kind, and
            // None or an absent kind skips that server.
            val change = when (if (sync == null) TextDocumentSyncKind.None else sync.left ?: sync.right.change) {
                TextDocumentSyncKind.Full -> TextDocumentContentChangeEvent(newText)
                // Positions use the server's negotiated encoding; an insertion gives an empty
                // range whose start and end are equal.
                TextDocumentSyncKind.Incremental -> TextDocumentContentChangeEvent(
                    Range(
                        wrapper.positionEncoding.offsetToPosition(document, event.offset),
                        wrapper.positionEncoding.offsetToPosition(document, event.offset + event.oldLength),
                    ),
                    event.newFragment.toString(),
                )
                else -> continue
            }
            val action = SendDocumentChangeAction(identifier, listOf(change))
            wrapper.coroutineScope.launch { with(action) { wrapper.server.invoke() } }
        }
    }

    /** Sends saves to the servers that manage the saved documents, and file changes to the servers that watch them. */
    private fun filesChanged(events: List<VFileEvent>) {
        val running = servers.values.filter { it.isRunning }
        for (event in events.filter { it.isFromSave }) {
            val file = event.file ?: continue
            val uri = DocumentUri.of(file)
            for (wrapper in running.filter { it.client.isManaged(uri) }) {
                // Only the options form of textDocumentSync can ask for saves; a bare sync kind or
                // no save option sends nothing.
                val save = wrapper.client.capabilitiesStore.serverCapabilities?.textDocumentSync?.right?.save ?: continue
                // A save option of true sends the notification without text; only options with
                // includeText true add the document's text.
                if (save.isLeft && !save.left) continue
                val text = if (save.isRight && save.right.includeText == true) FileDocumentManager.getInstance().getDocument(file)?.getText() else null
                val action = SendDocumentSaveAction(DidSaveTextDocumentParams(uri.asIdentifier(), text))
                wrapper.coroutineScope.launch { with(action) { wrapper.server.invoke() } }
            }
        }
        // Only creates, content changes and deletes are reported; every other event type is left
        // out.
        val changes = events.mapNotNull {
            when (it) {
                is VFileCreateEvent -> it.path to FileChangeType.Created
                is VFileContentChangeEvent -> it.path to FileChangeType.Changed
                is VFileDeleteEvent -> it.path to FileChangeType.Deleted
                else -> null
            }
        }
        for (wrapper in running) {
            // A server hears only of the paths its registered watchers match.
            val fileEvents = SendDidChangeWatchedFilesChangeApplier.fileEvents(wrapper, changes)
            if (fileEvents.isNotEmpty()) {
                wrapper.coroutineScope.launch { with(SendWatchedFilesChangedAction(fileEvents)) { wrapper.server.invoke() } }
            }
        }
    }

    /** Starts the server's process, initializes it and opens the supported files that are open in editors. */
    internal suspend fun startServer(wrapper: LanguageServerWrapper<*>, descriptor: LanguageServerDescriptor<*>, attempt: Int) {
        val capabilities = ClientCapabilityFactory.createClientCapabilities()
        val process = try {
            wrapper.connect(capabilities)
            // Added right after connect, so the new client's store reports every registration of
            // this run.
            wrapper.client.capabilitiesStore.addListener(watchersListener(wrapper))
            val process = wrapper.process!!
            val params = InitializeParams()
            params.processId = ProcessHandle.current().pid().toInt()
            params.workspaceFolders = descriptor.workspaceFolders.findWorkspaceFolders(project).map(WorkspaceFolderMapper::map)
            // The first workspace folder, or null when there is none.
            params.rootUri = params.workspaceFolders.firstOrNull()?.uri
            params.capabilities = capabilities
            // If the process exits before initialize answers, the watcher's exception fails this
            // scope and cancels the call, so a dead server is reported at once instead of holding
            // the start.
            coroutineScope {
                val exited = launch {
                    process.onExit().await()
                    throw IOException("The language server exited with code ${process.exitValue()}")
                }
                InitializeCall(wrapper, params).call()
                exited.cancel()
            }
            wrapper.server.initialized(InitializedParams())
            process
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed start is reported and not retried here; only a server that ends after
            // starting is started again.
            wrapper.process?.destroy()
            ServerStartFailedNotifier(this, descriptor, attempt, e).send()
            return
        }
        // Set only after initialized, so no request or document reaches a half-started server.
        wrapper.isRunning = true
        // The process and attempt are captured, so terminated can tell this run's exit from a
        // later one.
        process.onExit().thenRun { terminated(wrapper, process, attempt) }
        ServerStartedNotifier(attempt, this, wrapper).send()
        // Runs on the event dispatch thread and also picks up the files opened while the server
        // was starting.
        withContext(Dispatchers.EDT) {
            FileEditorManager.getInstance(project).openFiles.filter(descriptor::isSupported).forEach { openDocument(wrapper, it) }
        }
    }

    private fun watchersListener(wrapper: LanguageServerWrapper<*>) = object : ServerCapabilitiesStore.Listener {
        override suspend fun registered(registration: Registration) {
            // Only file watcher registrations are acted on here.
            if (registration.method != WATCHED_FILES) return
            val options = gson.fromJson(registration.registerOptions as JsonElement, DidChangeWatchedFilesRegistrationOptions::class.java)
            coroutineScope {
                with(RegisterWatchersAction(SendDidChangeWatchedFilesChangeApplier(registration.id), wrapper, options)) { invoke() }
            }
        }

        override suspend fun unregistered(unregistration: Unregistration) {
            // Removes by id whatever the method was; an id with no watchers changes nothing.
            SendDidChangeWatchedFilesChangeApplier.unregister(wrapper, unregistration.id)
        }
    }

    /** A server process that ends without being shut down is reported and started again, three attempts in all. */
    private fun terminated(wrapper: LanguageServerWrapper<*>, process: Process, attempt: Int) {
        // Ignores exits asked for by shutdownServers and the exit of a process that a later start
        // has already replaced.
        if (wrapper.isStopping || wrapper.process !== process) return
        wrapper.client.shutdown()
        ended(wrapper)
        // Attempts count from 1, so a server that keeps crashing runs as attempts 1, 2 and 3 and
        // stays down after the third exit.
        if (attempt < MAX_ATTEMPTS && !project.isDisposed) {
            scope.launch { StartServerLambda(this@LanguageServerManager, wrapper, attempt + 1) }
        }
    }

    private fun ended(wrapper: LanguageServerWrapper<*>) {
        wrapper.isRunning = false
        // Watchers end with the run; a restarted server has to register them again.
        SendDidChangeWatchedFilesChangeApplier.unregisterAll(wrapper)
        ServerTerminatedNotifier(this, wrapper).send()
    }

    /** Sends `shutdown` and `exit` to each running server and ends its process. */
    suspend fun shutdownServers(servers: List<LanguageServerWrapper<*>>) {
        for (wrapper in servers.filter { it.isRunning }) {
            // Marked before anything else, so the exit that follows is not taken for a crash and
            // restarted.
            wrapper.isStopping = true
            wrapper.client.shutdown()
            try {
                // Each step is bounded: 5 s for the call, then 5 s for the process to end before
                // it is killed, so one server can hold up shutdown for about 10 s. A failed or
                // timed-out call is logged and exit is not sent.
                withTimeout(TIMEOUT_MILLIS) { LanguageServerCall(wrapper).call() }
                wrapper.server.exit()
            } catch (e: Exception) {
                logger.warn("Language server ${wrapper.id} did not shut down", e)
            }
            wrapper.process?.let { if (!it.waitFor(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) it.destroyForcibly() }
            ended(wrapper)
        }
    }

    override fun dispose() {
        // Blocks the disposing thread until every server has been shut down; the scope is
        // cancelled only afterwards.
        runBlocking { ServerShutdownLambda(this@LanguageServerManager, servers.values.toList()) }
        scope.cancel()
    }

    private companion object {
        const val MAX_ATTEMPTS = 3
        const val TIMEOUT_MILLIS = 5000L
        const val WATCHED_FILES = "workspace/didChangeWatchedFiles"
        val logger = Logger.getInstance(LanguageServerManager::class.java)
    }
}
