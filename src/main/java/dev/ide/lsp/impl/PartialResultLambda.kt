package dev.ide.lsp.impl

import kotlinx.coroutines.channels.Channel

import org.eclipse.lsp4j.PartialResultParams

// The channel is closed when the request ends, whether it succeeded or failed.
internal suspend fun PartialResultLambda(block: (suspend (PartialResultParams) -> Unit), params: PartialResultParams, channel: Channel<*>) {
    try {
        block(params)
    } finally {
        channel.close()
    }
}
