package com.altatix.client.response

/** One live event of a coding agent's turn: an item, an error or an approval. */
data class AgentEvent(
    val type: String,
    val item: AgentItemResponse?,
    val error: AgentError?,
    val approval: AgentApproval?,
)

/** Why the turn stopped. */
data class AgentError(val message: String?)

/** A step the agent asks leave for; [status] is pending, allowed or denied. */
data class AgentApproval(
    val id: String,
    val command: String?,
    val path: String?,
    val title: String,
    val status: String,
)

/** One item of a turn: a message, an error or a tool step, as it runs and once it ends. */
data class AgentItemResponse(
    val id: String,
    val kind: String,
    val status: String?,
    val text: String?,
    val title: String?,
    val category: String?,
    val detail: String?,
    val changes: List<AgentChange>,
    val path: String?,
    val line: Int?,
    val command: String?,
    val exitCode: Int?,
    val output: String?,
    val durationMs: Long?,
    val tool: String?,
)

/** A file an edit touched, and how: add, update or delete. */
data class AgentChange(val path: String, val kind: String)
