package com.altatix.client.request

/** Asks for a test agent on `base..head`; a null [provider] takes the default agent. */
data class ReviewTestRequest(
    val base: String,
    val head: String,
    val provider: String? = null,
    val model: String? = null,
    val effort: String? = null,
    val mode: String? = null,
)
