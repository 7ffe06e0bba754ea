// Stand-in for the IDE's progress indicator: prints its state as it changes; the running ones
// are listed, as the status bar shows them.
package com.intellij.openapi.progress.util

import java.util.concurrent.CopyOnWriteArrayList

open class ProgressIndicatorBase {
    var text: String? = null
        set(value) { field = value; show() }
    var text2: String? = null
        set(value) { field = value; show() }
    var fraction: Double = 0.0
        set(value) { field = value; show() }
    var isIndeterminate: Boolean = true
    var isCanceled: Boolean = false
        private set

    val isRunning: Boolean get() = this in running

    open fun start() {
        running.add(this)
    }

    open fun stop() {
        running.remove(this)
        if (!isCanceled) println("[progress] ${text.orEmpty()}: done")
    }

    open fun cancel() {
        isCanceled = true
        println("[progress] ${text.orEmpty()}: cancelled")
    }

    private fun show() {
        if (isRunning) println("[progress] ${text.orEmpty()}: ${text2.orEmpty()}" + if (isIndeterminate) "" else " ${(fraction * 100).toInt()}%")
    }

    companion object {
        @JvmField
        val running = CopyOnWriteArrayList<ProgressIndicatorBase>()
    }
}
