package dev.j_a.ide.lsp

import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows each work done progress of a server, from `begin` to `end`, as a progress indicator.
 * Cancelling an indicator, or [cancel] of its token, calls [onCancel] with the token.
 */
class ProgressTracker(
    private val project: Project,
    private val onCancel: (Either<String, Int>) -> Unit,
) {
    private inner class Indicator(private val token: Either<String, Int>) : ProgressIndicatorBase() {
        override fun cancel() {
            if (isCanceled) return
            super.cancel()
            stop()
            onCancel(token)
        }
    }

    private val created = ConcurrentHashMap.newKeySet<Either<String, Int>>()
    private val indicators = ConcurrentHashMap<Either<String, Int>, Indicator>()

    fun create(token: Either<String, Int>) {
        created.add(token)
    }

    fun begin(token: Either<String, Int>, title: String, message: String?, cancellable: Boolean, percentage: Int?) {
        created.remove(token)
        val indicator = Indicator(token)
        indicators.put(token, indicator)?.stop()
        indicator.start()
        indicator.isIndeterminate = percentage == null
        indicator.text = title
        update(indicator, message, percentage)
    }

    fun report(token: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?) {
        update(indicators[token] ?: return, message, percentage)
    }

    fun end(token: Either<String, Int>, message: String?) {
        created.remove(token)
        val indicator = indicators.remove(token) ?: return
        if (message != null) indicator.text2 = message
        indicator.stop()
    }

    /** Cancels the progress of [token]: its indicator, or the token created for one. */
    fun cancel(token: Either<String, Int>) {
        val indicator = indicators.remove(token)
        if (indicator != null) {
            indicator.cancel()
        } else if (created.remove(token)) {
            onCancel(token)
        }
    }

    fun cancelAll() {
        (indicators.keys + created).forEach { cancel(it) }
    }

    private fun update(indicator: Indicator, message: String?, percentage: Int?) {
        if (percentage != null) {
            indicator.isIndeterminate = false
            indicator.fraction = percentage / 100.0
        }
        if (message != null) indicator.text2 = message
    }
}
