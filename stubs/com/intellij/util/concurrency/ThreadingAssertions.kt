// Stand-in for the IDE: the check that code runs on the event thread.
package com.intellij.util.concurrency

import javax.swing.SwingUtilities

object ThreadingAssertions {
    @JvmStatic
    fun assertEventDispatchThread() {
        check(SwingUtilities.isEventDispatchThread()) { "Access is allowed from the event dispatch thread only" }
    }
}
