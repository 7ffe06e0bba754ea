package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/**
 * A feature that the client may advertise in its capabilities.
 */
class ClientFeature(val name: String, internal val isContainedIn: (ClientCapabilities) -> Boolean) {
    override fun toString(): String = name
}

fun ClientCapabilities.contains(feature: ClientFeature): Boolean = feature.isContainedIn(this)

object ClientFeatures {
    object Window {
        val workDoneProgressCreate = ClientFeature("window.workDoneProgress") { it.window?.workDoneProgress == true }
    }

    object TextDocument {
        val rename = ClientFeature("textDocument.rename") { it.textDocument?.rename != null }
        val linkedEditingRanges = ClientFeature("textDocument.linkedEditingRange") { it.textDocument?.linkedEditingRange != null }
    }
}
