package dev.j_a.ide.lsp.api

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/**
 * Hears of the start, failed start, restart and end of the project's language servers.
 */
interface LanguageServerManagerListener {
    fun serverStarted(configuration: LanguageServerConfiguration<*>) {}

    fun serverRestarted(configuration: LanguageServerConfiguration<*>) {}

    fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, attempt: Int, error: Throwable) {}

    fun serverTerminated(configuration: LanguageServerConfiguration<*>) {}

    companion object {
        @JvmField
        val TOPIC = Topic("language server manager", LanguageServerManagerListener::class.java)
    }
}
