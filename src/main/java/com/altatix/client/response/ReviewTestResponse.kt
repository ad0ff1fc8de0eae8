package com.altatix.client.response

/** Where a test agent's run stands, with its log lines; [restart] means [lines] start the log anew. */
data class ReviewTestResponse(
    val state: String = "none",
    val sessionId: String? = null,
    val provider: String? = null,
    val claims: Boolean = false,
    val error: String? = null,
    val lines: List<DraftLogLine> = emptyList(),
    val restart: Boolean = true,
)
