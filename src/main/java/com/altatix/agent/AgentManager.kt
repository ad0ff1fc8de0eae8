package com.altatix.agent

import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSteerRequest
import com.altatix.client.response.AgentEvent
import kotlinx.coroutines.flow.Flow

/** Runs coding agents' sessions. */
interface AgentManager {
    /** Sends a message and waits for the answer: the session's id and the reply. [prefix] names what the session is for. */
    suspend fun send(request: AgentSendRequest, prefix: String = "agent"): Pair<String, String>

    /** Ends what the session is running. */
    suspend fun stop(sessionId: String)

    /** Sends text into the turn the session is running. */
    suspend fun steer(request: AgentSteerRequest)

    /** The numbered events of [turn], those past [after] when it is given. */
    fun follow(turn: String, after: Int?): Flow<Pair<Int, AgentEvent>>
}
