/*
 * Issues strictly increasing integer tokens, starting at 1, from one atomic counter that all
 * callers share.
 */
package dev.j_a.ide.lsp.lsp4j

import java.util.concurrent.atomic.AtomicInteger

/** Hands out the client's work done and partial result tokens. */
class IntWorkDoneSequence {
    private val last = AtomicInteger()

    fun next(): Int = last.incrementAndGet()
}
