/*
 * Tests the server's lifecycle through the events the Host records: the initialize request and its
 * capabilities, shutdown when the project is disposed, a command that cannot be started, and
 * restarts after the server exits by itself. The capabilities are read back with the server's
 * params command, which returns the InitializeParams it received.
 */
package dev.ide.lsp.test

import dev.ide.lsp.impl.LanguageServerWrapper
import org.eclipse.lsp4j.ExecuteCommandParams
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit

class LifecycleTest {
    @Test
    fun `initialize carries the factory's capabilities, and disposing the project shuts the server down`() {
        val host = Host()
        assertEquals("started", host.next())
        assertEquals("test-server", host.configuration.serverInfo?.name)
        val capabilities = host.command("params").asJsonObject["capabilities"].asJsonObject
        // The client offers all three encodings, in this order.
        assertEquals("[\"utf-8\",\"utf-16\",\"utf-32\"]", capabilities["general"].asJsonObject["positionEncodings"].toString())
        assertEquals(
            setOf("create", "rename", "delete"),
            capabilities["workspace"].asJsonObject["workspaceEdit"].asJsonObject["resourceOperations"].asJsonArray.map { it.asString }.toSet(),
        )
        // Taken before close because disposing the project removes the configuration.
        val process = (host.configuration as LanguageServerWrapper<*>).process!!
        host.close()
        // poll does not wait, so terminated must already be queued when close returns.
        assertEquals("terminated", host.events.poll())
        assertTrue(process.waitFor(5, TimeUnit.SECONDS))
        // Exit code 0 comes from the server's own exit paths, not from the crash command, which
        // exits with 3.
        assertEquals(0, process.exitValue())
    }

    @Test
    fun `a server command that does not exist fails to start once`() {
        // Starting a missing executable reports failure once, and no further attempt follows
        // within a second.
        Host(command = listOf("/no/such/server")).use { host ->
            assertEquals("failed 1", host.next())
            assertNull(host.events.poll(1, TimeUnit.SECONDS))
        }
    }

    @Test
    fun `a server that exits by itself is restarted, three attempts in all`() {
        Host().use { host ->
            assertEquals("started", host.next())
            repeat(3) { attempt ->
                val wrapper = host.configuration as LanguageServerWrapper<*>
                // crash makes the server process exit with code 3 before it can answer. The
                // wrapper is looked up again on each pass.
                wrapper.server.workspaceService.executeCommand(ExecuteCommandParams("crash", emptyList()))
                assertEquals("terminated", host.next())
                // The first two exits are followed by a restart and the third is not, so there are
                // three attempts in all.
                if (attempt < 2) assertEquals("restarted", host.next())
            }
            assertNull(host.events.poll(2, TimeUnit.SECONDS))
            // After the last exit no configuration remains.
            assertTrue(host.project.let { dev.j_a.ide.lsp.api.LanguageServerManager.getInstance(it) }.findServerConfigurations { true }.isEmpty())
        }
    }
}
