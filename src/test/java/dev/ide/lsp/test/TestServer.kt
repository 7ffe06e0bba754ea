// The tests' own language server, run as a process. Arguments: encoding=utf-8|utf-16|utf-32,
// sync=0|1|2, rename (with prepare), linked, save (with text). It keeps its copy of each document,
// logs what it is sent, and does what `workspace/executeCommand` tells it.
package dev.ide.lsp.test

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.*
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.system.exitProcess

/**
 * Gson taken from LSP4J's message handler, so it carries LSP4J's type adapters such as those for
 * Either; the tests in this package share it.
 */
val gson = MessageJsonHandler(emptyMap()).gson

/**
 * One object serves as the language server and as both its text document and workspace services.
 */
class TestServer(private val options: Set<String>) : LanguageServer, LanguageClientAware, TextDocumentService, WorkspaceService {
    lateinit var client: LanguageClient
    lateinit var initializeParams: InitializeParams
    val documents = HashMap<String, StringBuilder>()
    /**
     * Written by notification handlers and read and drained by commands running on other threads.
     */
    val log = CopyOnWriteArrayList<String>()
    /**
     * Null when no encoding option is given. The capability is then left out, and offset counts
     * UTF-16 units.
     */
    private val encoding = options.firstOrNull { it.startsWith("encoding=") }?.substringAfter('=')

    override fun connect(client: LanguageClient) {
        this.client = client
    }

    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
        initializeParams = params
        val capabilities = ServerCapabilities()
        capabilities.positionEncoding = encoding
        val sync = TextDocumentSyncOptions()
        // Defaults to 2, incremental; 1 is full text and 0 is none.
        sync.change = TextDocumentSyncKind.forValue(options.firstOrNull { it.startsWith("sync=") }?.substringAfter('=')?.toInt() ?: 2)
        // Asks the client to include the text in didSave.
        if ("save" in options) sync.save = Either.forRight(SaveOptions(true))
        capabilities.textDocumentSync = Either.forRight(sync)
        // The option true also advertises prepareRename.
        if ("rename" in options) capabilities.renameProvider = Either.forRight(RenameOptions(true))
        if ("linked" in options) capabilities.linkedEditingRangeProvider = Either.forLeft(true)
        return completedFuture(InitializeResult(capabilities, ServerInfo("test-server", "1")))
    }

    override fun shutdown(): CompletableFuture<Any> = completedFuture<Any>(null).also { log += "shutdown" }
    /**
     * Ends the process with exit code 0.
     */
    override fun exit() = exitProcess(0)
    override fun getTextDocumentService() = this
    override fun getWorkspaceService() = this
    /**
     * get() yields the token whether it is a string or a number.
     */
    override fun cancelProgress(params: WorkDoneProgressCancelParams) { log += "cancel ${params.token.get()}" }

    /** The offset of [position] in [text], counted in the negotiated encoding. */
    private fun offset(text: CharSequence, position: Position): Int {
        var offset = 0
        // Skips position.line newlines; if there are too few lines it stops at the end of the
        // text.
        repeat(position.line) { offset = text.indexOf("\n", offset).let { i -> if (i < 0) text.length else i + 1 } }
        var units = 0
        while (units < position.character && offset < text.length) {
            val codePoint = Character.codePointAt(text, offset)
            // UTF-8 width is the code point's byte count, for example 4 for U+1F600 and 2 for
            // U+00E9.
            units += when (encoding) { "utf-8" -> String(Character.toChars(codePoint)).toByteArray().size; "utf-32" -> 1; else -> Character.charCount(codePoint) }
            offset += Character.charCount(codePoint)
        }
        return offset
    }

    /**
     * The line is the number of newlines before offset, and character is the distance from the
     * line start in chars; at offset 0, lastIndexOf gives -1 and so character 0.
     */
    private fun position(text: CharSequence, offset: Int): Position {
        val line = text.substring(0, offset).count { it == '\n' }
        return Position(line, offset - (text.lastIndexOf("\n", offset - 1) + 1))
    }

    /**
     * Finds the word at the position and returns every whole-word occurrence of it. In "one two
     * one\n" at (0,9) that is (0,0)-(0,3) and (0,8)-(0,11); no word gives an empty list.
     */
    private fun words(uri: String, position: Position): List<Range> {
        val text = documents[uri]!!
        val at = offset(text, position)
        // The position may also sit just after a word's last char and still select it.
        val word = Regex("\\w+").findAll(text).firstOrNull { at in it.range.first..it.range.last + 1 }?.value ?: return emptyList()
        return Regex("\\b$word\\b").findAll(text).map { Range(position(text, it.range.first), position(text, it.range.last + 1)) }.toList()
    }

    override fun didOpen(params: DidOpenTextDocumentParams) {
        documents[params.textDocument.uri] = StringBuilder(params.textDocument.text)
        log += "didOpen ${params.textDocument.uri} ${params.textDocument.languageId} ${params.textDocument.version}"
    }

    override fun didChange(params: DidChangeTextDocumentParams) {
        val text = documents[params.textDocument.uri]!!
        for (change in params.contentChanges) {
            // A change without a range carries the whole text, so the copy is cleared and the text
            // is inserted at 0,0.
            if (change.range == null) text.setLength(0)
            val range = change.range ?: Range(Position(0, 0), Position(0, 0))
            // Each change's range is resolved against the text as left by the previous change, in
            // the order sent.
            text.replace(offset(text, range.start), offset(text, range.end), change.text)
        }
        // Logged once per notification, after all its changes, with the new version.
        log += "didChange ${params.textDocument.version}"
    }

    override fun didClose(params: DidCloseTextDocumentParams) { log += "didClose ${params.textDocument.uri}" }
    /**
     * The text is present only because the save option asks for it.
     */
    override fun didSave(params: DidSaveTextDocumentParams) { log += "didSave ${params.text}" }
    override fun didChangeConfiguration(params: DidChangeConfigurationParams) {}
    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {
        log += "watched " + params.changes.joinToString { "${it.type} ${it.uri.substringAfterLast('/')}" }
    }

    /**
     * Answers with the first occurrence on the position's line, or null when there is no word
     * there.
     */
    override fun prepareRename(params: PrepareRenameParams): CompletableFuture<Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?> =
        completedFuture(words(params.textDocument.uri, params.position).firstOrNull { it.start.line == params.position.line }?.let { Either3.forFirst(it) })

    override fun rename(params: RenameParams): CompletableFuture<WorkspaceEdit> {
        // This exception is sent back to the client as an error response with code -32803.
        if (params.newName == "error") throw ResponseErrorException(ResponseError(-32803, "cannot <rename>", null))
        // One TextEdit per occurrence, all in the requested document.
        return completedFuture(WorkspaceEdit(mapOf(params.textDocument.uri to words(params.textDocument.uri, params.position).map { TextEdit(it, params.newName) })))
    }

    override fun linkedEditingRange(params: LinkedEditingRangeParams): CompletableFuture<LinkedEditingRanges> =
        completedFuture(LinkedEditingRanges(words(params.textDocument.uri, params.position)))

    /**
     * Sends two partial batches, each a JSON array of one symbol, on the request's
     * partialResultToken before answering. For fail they are sent before the error, and otherwise
     * the final result is empty.
     */
    override fun symbol(params: WorkspaceSymbolParams): CompletableFuture<Either<List<SymbolInformation>, List<WorkspaceSymbol>>> {
        for (name in listOf("first", "second")) {
            client.notifyProgress(ProgressParams(params.partialResultToken, Either.forRight(gson.toJsonTree(listOf(WorkspaceSymbol(name, SymbolKind.Class, Either.forRight(WorkspaceSymbolLocation("file:///x"))))))))
        }
        if (params.query == "fail") throw ResponseErrorException(ResponseError(-32603, "failed", null))
        return completedFuture(Either.forRight(emptyList()))
    }

    override fun executeCommand(params: ExecuteCommandParams): CompletableFuture<Any?> {
        // Arguments arrive as JsonElements; primitives become their string and anything else its
        // JSON text.
        val args = params.arguments.orEmpty().map { (it as JsonElement).let { e -> if (e.isJsonPrimitive) e.asString else e.toString() } }
        // Runs off the thread that reads incoming messages, so a command that waits with get() for
        // the client's answer does not block that answer from being read.
        return CompletableFuture.supplyAsync {
            // log returns the entries and removes that many from the front, so entries added
            // meanwhile stay for the next call. register takes a method, an id and optional
            // options JSON, and unregister takes a method and an id. An unknown command answers
            // with the JSON-RPC method-not-found code -32601.
            when (params.command) {
                "params" -> gson.toJsonTree(initializeParams)
                "text" -> documents[args[0]].toString()
                "log" -> log.toList().also { repeat(it.size) { log.removeAt(0) } }
                "crash" -> exitProcess(3)
                "diagnostics" -> client.publishDiagnostics(PublishDiagnosticsParams(args[0], listOf(Diagnostic(Range(Position(0, 0), Position(0, 1)), args[1]))))
                "applyEdit" -> client.applyEdit(ApplyWorkspaceEditParams(gson.fromJson(args[0], WorkspaceEdit::class.java))).get().isApplied
                "refresh" -> listOf(client.refreshSemanticTokens(), client.refreshCodeLenses(), client.refreshInlayHints(), client.refreshInlineValues(), client.refreshDiagnostics()).forEach { it.get() }
                "showMessage" -> client.showMessage(MessageParams(MessageType.Warning, args[0]))
                "logMessage" -> client.logMessage(MessageParams(MessageType.Info, args[0]))
                "showMessageRequest" -> client.showMessageRequest(ShowMessageRequestParams().apply { type = MessageType.Info; message = args[0]; actions = args.drop(1).map(::MessageActionItem) }).get()?.title
                "showDocument" -> client.showDocument(ShowDocumentParams(args[0])).get().isSuccess
                "folders" -> client.workspaceFolders().get().map { it.uri }
                "configuration" -> client.configuration(ConfigurationParams(args.map { ConfigurationItem().apply { section = it } })).get().map { it.toString() }
                "progress" -> {
                    // Creates the token and waits for the client's acknowledgement. It then sends
                    // begin (cancellable, 0 percent) and report (half, 50 percent), and sends end
                    // only when a second argument is given.
                    val token = Either.forLeft<String, Int>(args[0])
                    client.createProgress(WorkDoneProgressCreateParams(token)).get()
                    client.notifyProgress(ProgressParams(token, Either.forLeft(WorkDoneProgressBegin().apply { title = "Indexing"; percentage = 0; cancellable = true })))
                    client.notifyProgress(ProgressParams(token, Either.forLeft(WorkDoneProgressReport().apply { message = "half"; percentage = 50 })))
                    if (args.size > 1) client.notifyProgress(ProgressParams(token, Either.forLeft(WorkDoneProgressEnd())))
                    // The command answers with null.
                    null
                }
                "register" -> client.registerCapability(RegistrationParams(listOf(Registration(args[1], args[0], gson.fromJson(args.getOrNull(2) ?: "{}", JsonObject::class.java))))).get()
                "unregister" -> client.unregisterCapability(UnregistrationParams(listOf(Unregistration(args[1], args[0])))).get()
                else -> throw ResponseErrorException(ResponseError(-32601, params.command, null))
            }
        }
    }
}

/**
 * Options come from the arguments, and the protocol runs over standard in and out, so nothing else
 * may print to standard out.
 */
fun main(args: Array<String>) {
    val server = TestServer(args.toSet())
    val launcher = LSPLauncher.createServerLauncher(server, System.`in`, System.out)
    server.connect(launcher.remoteProxy)
    // Blocks until the input stream ends, after which the process exits with 0.
    launcher.startListening().get()
    exitProcess(0)
}
