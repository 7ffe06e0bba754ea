/*
 * Keeps, per server and registration id, the file system watchers that a server registered, and
 * turns a batch of file changes into the file events those watchers match. Registering an id again
 * replaces its watchers; unregistering drops one id or, when the server ends, all of them at once.
 * Glob patterns are compiled once into regular expressions and cached by their text, and serve
 * both watcher matching and other callers of globMatches.
 */
package dev.editor.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.FileSystemWatcher
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * The watchers of one `workspace/didChangeWatchedFiles` registration of a server; the companion
 * keeps them by server and picks the file changes that they match.
 */
internal class SendDidChangeWatchedFilesChangeApplier(private val registrationId: String) {
    fun registrationIdentifier(): String = registrationId

    companion object {
        /**
         * Shared by all instances; the outer key is the server, the inner one the registration id.
         */
        private val registered = ConcurrentHashMap<LanguageServerConfiguration<*>, ConcurrentHashMap<String, List<FileSystemWatcher>>>()
        /**
         * Compiled patterns by their glob text, never evicted.
         */
        private val globs = ConcurrentHashMap<String, Regex>()

        fun register(
            applier: SendDidChangeWatchedFilesChangeApplier,
            configuration: LanguageServerConfiguration<*>,
            id: String,
            watchers: List<FileSystemWatcher>,
        ) {
            registered.getOrPut(configuration) { ConcurrentHashMap() }[id] = watchers
        }

        fun unregister(configuration: LanguageServerConfiguration<*>, id: String) {
            registered[configuration]?.remove(id)
        }

        fun unregisterAll(configuration: LanguageServerConfiguration<*>) {
            registered.remove(configuration)
        }

        /** The file events among [changes] (path and type) that the server's watchers match. */
        fun fileEvents(configuration: LanguageServerConfiguration<*>, changes: List<Pair<String, FileChangeType>>): List<FileEvent> {
            // A server with no registrations has no watchers, so every change is dropped for it.
            val watchers = registered[configuration]?.values?.flatten().orEmpty()
            return changes
                .filter { (path, type) -> watchers.any { it.matches(path, type) } }
                .map { (path, type) -> FileEvent(Path.of(path).toUri().toString(), type) }
        }

        /** The kind mask: create 1, change 2, delete 4, all when absent. */
        private fun FileSystemWatcher.matches(path: String, type: FileChangeType): Boolean {
            // The bit for a type is 1 shl (value - 1): created 1, changed 2, deleted 4. A kind of
            // 5 thus matches creates and deletes but not a change, and a missing kind matches all
            // three.
            if ((kind ?: 7) and (1 shl (type.value - 1)) == 0) return false
            if (globPattern.isLeft) return globMatches(globPattern.left, path)
            val relative = globPattern.right
            val base = Path.of(URI(relative.baseUri.map({ it.uri }, { it }))).toString().trimEnd('/') + "/"
            return path.startsWith(base) && globMatches(relative.pattern, path.removePrefix(base))
        }

        /** Matches an LSP glob pattern (`*`, `**`, `?`, `{a,b}`, `[...]`) against a whole path. */
        fun globMatches(glob: String, path: String): Boolean = globs.computeIfAbsent(glob, ::globToRegex).matches(path)

        private fun globToRegex(glob: String): Regex {
            val regex = StringBuilder()
            var inGroup = false
            var i = 0
            while (i < glob.length) {
                val c = glob[i]
                when {
                    glob.startsWith("**/", i) -> { regex.append("(?:.*/)?"); i += 2 }
                    // A bare ** crosses slashes.
                    glob.startsWith("**", i) -> { regex.append(".*"); i++ }
                    // A single star stays within one path segment.
                    c == '*' -> regex.append("[^/]*")
                    c == '?' -> regex.append("[^/]")
                    c == '{' -> { regex.append("(?:"); inGroup = true }
                    c == '}' && inGroup -> { regex.append(')'); inGroup = false }
                    c == ',' && inGroup -> regex.append('|')
                    // A bracket without a closing bracket is escaped below as a literal; a leading
                    // ! negates the set.
                    c == '[' && glob.indexOf(']', i + 1) > 0 -> {
                        val end = glob.indexOf(']', i + 1)
                        val set = glob.substring(i + 1, end).replace("\\", "\\\\")
                        regex.append('[').append(if (set.startsWith("!")) "^" + set.substring(1) else set).append(']')
                        i = end
                    }
                    // Letters and digits are copied; every other character is escaped so that it
                    // matches itself.
                    c.isLetterOrDigit() -> regex.append(c)
                    else -> regex.append('\\').append(c)
                }
                i++
            }
            // The pattern must match the whole path, since globMatches uses Regex.matches.
            return Regex(regex.toString())
        }
    }
}
