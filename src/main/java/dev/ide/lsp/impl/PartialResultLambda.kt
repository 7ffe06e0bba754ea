package dev.ide.lsp.impl

import kotlinx.coroutines.channels.Channel

import org.eclipse.lsp4j.PartialResultParams

// The channel is closed only when the request fails; on success it stays open.
internal suspend fun PartialResultLambda(block: (suspend (PartialResultParams) -> Unit), params: PartialResultParams, channel: Channel<*>) {
    try {
        block(params)
    } catch (error: Throwable) {
        channel.close()
        throw error
    }
}
