// Stand-in for the IDE: a modal progress that, on the event thread, keeps the event thread
// pumping (an AWT secondary loop) until its block ends.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.awt.Toolkit
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

/**
 * Shows no dialog, unlike the IDE; the project is ignored and the title only names the worker
 * thread.
 */
@Suppress("UNUSED_PARAMETER")
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    if (!SwingUtilities.isEventDispatchThread()) return runBlocking(Dispatchers.Default, action)
    val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
    val result = AtomicReference<Result<T>>()
    thread(name = title) {
        result.set(runCatching { runBlocking(Dispatchers.Default, action) })
        loop.exit()
    }
    while (result.get() == null) loop.enter()
    return result.get().getOrThrow()
}
