/*
 * Turns each emitted run into a response holding only log lines not yet sent, remembering the last
 * run and sequence number between emissions.
 */
package com.altatix.bugreview.test

import com.altatix.client.response.ReviewTestResponse
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ResponseCollector(
    private val sentRun: Ref.ObjectRef<TestRun?>,
    private val downstream: FlowCollector<ReviewTestResponse>,
    private val sent: Ref.IntRef,
    private val testAgents: TestAgents,
) : FlowCollector<TestRun?> {
    override suspend fun emit(value: TestRun?) {
        if (value == null) {
            sentRun.element = null
            downstream.emit(ReviewTestResponse())
            return
        }
        // Identity, not equality, decides whether a run counts as new.
        val fresh = value !== sentRun.element
        val lines = value.log.after(if (fresh) 0 else sent.element)
        sentRun.element = value
        // Without new lines the mark stays, or resets to 0 for a fresh run.
        sent.element = lines.lastOrNull()?.seq ?: if (fresh) 0 else sent.element
        downstream.emit(value.response(lines, fresh))
        delay(testAgents.pushEveryMs)
    }
}
