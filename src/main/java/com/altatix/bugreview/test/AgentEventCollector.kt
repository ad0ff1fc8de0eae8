package com.altatix.bugreview.test

import com.altatix.client.response.AgentEvent
import kotlinx.coroutines.flow.FlowCollector

/** Passes each event of the turn to the agent log. */
internal class AgentEventCollector(private val log: AgentLog) : FlowCollector<Pair<Int, AgentEvent>> {
    /**
     * The index is dropped; events reach the log in the order the flow emits them.
     */
    override suspend fun emit(value: Pair<Int, AgentEvent>) {
        val (_, event) = value
        log.on(event)
    }
}
