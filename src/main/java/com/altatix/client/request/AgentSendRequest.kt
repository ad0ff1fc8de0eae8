package com.altatix.client.request

/**
 * A message for a coding agent: [sessionId] null opens a new session, and [provider] names the
 * agent that runs it.
 */
data class AgentSendRequest(
    val sessionId: String?,
    val provider: String?,
    val text: String,
    val model: String? = null,
    val effort: String? = null,
    val mode: String? = null,
)

/** Text sent into the turn a session is running now. */
data class AgentSteerRequest(
    val sessionId: String,
    val text: String,
)
