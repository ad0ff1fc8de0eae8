/*
 * Holds the live state of one test review stream and bumps a version counter when observed fields
 * change. Observers collect `changes`, then call `response` for a snapshot. The log is given
 * `touched` as its callback, while `provider` and `work` are set without bumping the version.
 */
package com.altatix.bugreview.test

import com.altatix.client.request.ReviewTestRequest
import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.ReviewTestResponse
import com.altatix.codereview.draft.progress.DraftLog

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Mutable state for one test review stream, observable as it changes. */
internal class TestRun(val request: ReviewTestRequest) {
    /**
     * The value is only a counter that changes. `update` retries atomically, so concurrent setters
     * never lose an increment.
     */
    private val version = MutableStateFlow(0L)
    /** Increments on every change, for observers to wake on. */
    val changes: StateFlow<Long> = version.asStateFlow()

    val log = DraftLog { touched() }

    @Volatile var work: Job? = null

    @Volatile
    var sessionId: String? = null
        set(value) {
            field = value
            touched()
        }

    @Volatile
    var provider: String? = request.provider

    @Volatile
    var state: String = "starting"
        set(value) {
            field = value
            touched()
        }

    @Volatile
    var claims: Boolean = false
        set(value) {
            field = value
            touched()
        }

    @Volatile
    var error: String? = null
        set(value) {
            field = value
            touched()
        }

    private fun touched() {
        version.update { it + 1 }
    }

    /**
     * Each volatile field is read separately while the snapshot is built. By default, `lines` is
     * the whole log.
     */
    fun response(lines: List<DraftLogLine> = log.all(), restart: Boolean = true) = ReviewTestResponse(
        state = state,
        sessionId = sessionId,
        provider = provider,
        claims = claims,
        error = error,
        lines = lines,
        restart = restart,
    )
}
