/*
 * Holds one server's state across its runs: connect starts a new process and client and clears
 * what initialize had negotiated, and initialize records the server's answer for the getters and
 * the capability store. Requests pass through sendRequestAsync only while the manager marks the
 * wrapper running. isSupported decides a feature per file from the client's advertised
 * capabilities, the server's static capabilities and its dynamic registrations with their document
 * selectors. Partial results are routed by token to receivers that run on the wrapper's
 * single-thread scope.
 */
package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.editor.ide.lsp.features.documentSynchronization.SendDidChangeWatchedFilesChangeApplier
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.kotlin.services.adapters.KotlinLanguageClientAdapter
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.PartialResultParams
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Receives the partial results sent for one token. */
class PartialResultReceiver(val coroutineScope: CoroutineScope, val onProgress: suspend (JsonArray?) -> Unit)

/**
 * One language server of a project: its process, its connection and what `initialize` negotiated.
 * The same wrapper serves each start of the server.
 */
class LanguageServerWrapper<out T : LanguageServer>(
    override val project: Project,
    override val descriptor: LanguageServerDescriptor<T>,
) : LanguageServerConfiguration<T> {
    /** Runs this server's tasks one after another, so that the notifications sent to it keep their order. */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /** The receivers of partial results, by their token. */
    val partialResultReceivers = ConcurrentHashMap<Either<String, Int>, PartialResultReceiver>()

    private var connection: SuspendingLanguageServer<T>? = null
    private var initializeResult: InitializeResult? = null
    /**
     * Read by isSupported only after the isRunning check, which stays false until a start has
     * finished.
     */
    private lateinit var clientCapabilities: ClientCapabilities

    /**
     * Throws until the first connect.
     */
    val server: SuspendingLanguageServer<T> get() = connection!!

    lateinit var client: LanguageServerClient
        private set

    var process: Process? = null
        private set

    /** True from `initialized` until the server ends. */
    @Volatile
    var isRunning = false

    /** True once the server is asked to shut down. */
    @Volatile
    var isStopping = false

    override val id: String get() = descriptor.id
    override val serverInfo: ServerInfo? get() = initializeResult?.serverInfo
    override val positionEncoding: PositionEncoding get() = PositionEncoding.of(initializeResult?.capabilities?.positionEncoding)

    fun configuration(): LanguageServerConfiguration<*> = this

    /** Starts the server's process and connects a new client to it. */
    fun connect(capabilities: ClientCapabilities) {
        // Runs in the project's base folder; the server's error output is discarded, so nothing
        // needs to read it.
        val process = ProcessBuilder(descriptor.createCommandLine(project))
            .directory(File(project.basePath))
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val client = LanguageServerClient(project, descriptor, IntWorkDoneSequence(), capabilities)
        // The client gets this wrapper both as its server and as its configuration.
        client.setLanguageServer(this)
        client.setConfiguration(this)
        val launcher = Launcher.Builder<T>()
            .setLocalService(KotlinLanguageClientAdapter(client, coroutineScope))
            .setRemoteInterface(descriptor.serverInterface)
            .setInput(process.inputStream)
            .setOutput(process.outputStream)
            .create()
        // The fields change together once the launcher exists; clearing initializeResult drops the
        // previous run's server info and position encoding.
        this.process = process
        this.client = client
        clientCapabilities = capabilities
        initializeResult = null
        connection = SuspendingLanguageServer(launcher.remoteProxy)
        // Listening starts last, so the first message from the server already finds the new
        // client.
        launcher.startListening()
    }

    suspend fun initialize(params: InitializeParams): InitializeResult =
        server.initialize(params).also {
            initializeResult = it
            // These server capabilities decide sync kinds and static features until the next run.
            client.capabilitiesStore.serverCapabilities = it.capabilities
        }

    override fun isSupported(file: VirtualFile, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean {
        // Checks in order: running and descriptor, then the client's own capability, then a static
        // server capability, then a matching dynamic registration.
        if (!isRunning || !descriptor.isSupported(file)) return false
        if (clientFeature != null && !clientCapabilities.contains(clientFeature)) return false
        val store = client.capabilitiesStore
        // A static capability decides alone; otherwise a registration must name the feature's
        // method, pass its check and match the file.
        if (store.serverCapabilities?.let(serverFeature.isStatic) == true) return true
        return store.registrations.any {
            val options = it.registerOptions as? JsonObject
            it.method == serverFeature.method && serverFeature.isRegistered(options) && matchesSelector(options, file)
        }
    }

    /** A registration without a document selector takes the files of the descriptor. */
    private fun matchesSelector(options: JsonObject?, file: VirtualFile): Boolean {
        // A selector that is absent or not an array lets every file of the descriptor pass.
        val selector = options?.get("documentSelector")?.takeIf { it.isJsonArray } ?: return true
        return selector.asJsonArray.any { element ->
            val filter = element.asJsonObject
            (filter.get("language")?.asString?.let { it == descriptor.getLanguageId(file) } ?: true) &&
                (filter.get("scheme")?.asString?.let { it == "file" } ?: true) &&
                (filter.get("pattern")?.asString?.let { SendDidChangeWatchedFilesChangeApplier.globMatches(it, file.path) } ?: true)
        }
    }

    /**
     * Null, without contacting the server, while it is not running.
     */
    override suspend fun <R> sendRequestAsync(request: suspend (SuspendingLanguageServer<T>) -> R): R? =
        if (isRunning) request(server) else null

    override suspend fun <R> sendPartialResultRequestAsync(
        params: PartialResultParams,
        channel: Channel<JsonArray?>,
        request: suspend (SuspendingLanguageServer<T>) -> R,
    ): R? {
        // The token is the client's next work done number, sent as an integer.
        val token = Either.forRight<String, Int>(client.workDoneSequence.next())
        params.partialResultToken = token
        // The receiver forwards each batch to the channel on this wrapper's scope, in arrival
        // order.
        partialResultReceivers[token] = PartialResultReceiver(coroutineScope) { channel.send(it) }
        try {
            var result: R? = null
            PartialResultLambda({
                // the batches that arrived before the response, or its error, are delivered before the channel ends
                try { result = sendRequestAsync(request) } finally { coroutineScope.launch {}.join() }
            }, params, channel)
            // Stays null when the server was not running.
            return result
        } finally {
            // Batches for this token that come after the request ends find no receiver.
            partialResultReceivers.remove(token)
        }
    }
}
