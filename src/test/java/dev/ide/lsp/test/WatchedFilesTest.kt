/*
 * Registers file watchers for a server through host commands, changes files in the host directory
 * through the virtual file system, and compares the awaited "watched" log lines with what each
 * watcher should report. The second test passes pairs of glob and path straight to globMatches.
 */
package dev.ide.lsp.test

import com.intellij.openapi.vfs.VirtualFileManager
import dev.editor.ide.lsp.features.documentSynchronization.SendDidChangeWatchedFilesChangeApplier.Companion.globMatches
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WatchedFilesTest {
    @Test
    fun `a server's watchers are told of the matching file changes until it unregisters them`() {
        Host().use { host ->
            host.started()
            // w1 uses a plain string glob for .txt files at any depth. w2 uses a pattern relative
            // to the host directory with kind 1, which in LSP means creations only.
            host.command("register", "workspace/didChangeWatchedFiles", "w1", """{"watchers":[{"globPattern":"**/*.txt"}]}""")
            host.command(
                "register", "workspace/didChangeWatchedFiles", "w2",
                """{"watchers":[{"globPattern":{"baseUri":"${host.dir.toUri()}","pattern":"sub/*.md"},"kind":1}]}""",
            )
            val dir = VirtualFileManager.getInstance().findFile(host.dir.toString())!!
            // y.java matches neither watcher, so the first awaited line is about x.txt alone.
            dir.createChildData(this, "y.java")
            val txt = dir.createChildData(this, "x.txt")
            assertEquals(listOf("watched Created x.txt"), host.awaitLog("watched"))
            txt.setBinaryContent("new".toByteArray())
            assertEquals(listOf("watched Changed x.txt"), host.awaitLog("watched"))
            val md = dir.createChildData(this, "sub/a.md")
            assertEquals(listOf("watched Created a.md"), host.awaitLog("watched"))
            // a.md changes here, but w2 hears only of creations, so the next line awaited is the
            // deletion of x.txt.
            md.setBinaryContent("changed".toByteArray())
            txt.delete(this)
            assertEquals(listOf("watched Deleted x.txt"), host.awaitLog("watched"))
            host.command("unregister", "workspace/didChangeWatchedFiles", "w1")
            // With w1 gone, z.txt goes unreported, while w2 still reports b.md.
            dir.createChildData(this, "z.txt")
            dir.createChildData(this, "sub/b.md")
            assertEquals(listOf("watched Created b.md"), host.awaitLog("watched"))
        }
    }

    @Test
    fun `glob patterns match whole paths`() {
        // Each case is glob, path and expected result: * stops at a slash, ? takes one character,
        // braces give alternatives, [!a] excludes and [a-c] is a range.
        val cases = listOf(
            Triple("**/*.txt", "/p/a.txt", true), Triple("**/*.txt", "a.txt", true), Triple("*.txt", "/p/a.txt", false),
            Triple("src/**/*.kt", "src/a/b/c.kt", true), Triple("src/*.kt", "src/a/c.kt", false),
            Triple("a?.{kt,java}", "ab.java", true), Triple("a?.{kt,java}", "abc.kt", false),
            Triple("[!a]b", "cb", true), Triple("[!a]b", "ab", false), Triple("[a-c]x", "bx", true), Triple("a.b", "axb", false),
        )
        for ((glob, path, matches) in cases) assertEquals(matches, globMatches(glob, path), "$glob ~ $path")
    }
}
