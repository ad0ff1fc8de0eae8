package com.altatix.codereview.draft.progress

import com.altatix.client.response.DraftLogLine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * An activity log whose lines are numbered 1, 2, … as they are added; safe to share between
 * coroutines. [onChange] runs after every add.
 */
class DraftLog(private val onChange: () -> Unit = {}) {
    private val lines = mutableListOf<DraftLogLine>()
    private val count = MutableStateFlow(0)

    /** The number of lines added so far; raised on every add, for watchers to wake on. */
    val revision: StateFlow<Int> = count.asStateFlow()

    /** Adds a line of [type] saying [text]. */
    fun add(type: String, text: String, path: String? = null, id: String? = null, score: Int? = null) {
        synchronized(lines) {
            // Numbered inside the lock, so concurrent adds get 1..n with no gap or repeat, and
            // line k sits at index k-1, which lets after drop by seq.
            lines += DraftLogLine(lines.size + 1, type, text, path, id, score)
            count.value = lines.size
        }
        // Runs outside the lock, so a slow callback never holds up other adds; two adds may call
        // it in either order.
        onChange()
    }

    /** Every line, in order. */
    fun all(): List<DraftLogLine> = synchronized(lines) { lines.toList() }

    /** The lines numbered past [seq]. */
    fun after(seq: Int): List<DraftLogLine> = synchronized(lines) { lines.drop(seq.coerceAtLeast(0)) }
}
