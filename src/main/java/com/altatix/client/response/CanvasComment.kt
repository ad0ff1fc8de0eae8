package com.altatix.client.response

/** A review comment on the canvas, from the analyzers or the review's draft. */
data class CanvasComment(
    val id: String,
    val origin: String,
    val originLabel: String,
    val body: String,
    val severity: String,
    val file: String,
    val side: String,
    val line: Int,
    val range: Int? = null,
    val personaSlug: String?,
    val verdict: String? = null,
    val why: String? = null,
    val whyLine: Int? = null,
    val evidence: CommentEvidence? = null,
    val provider: String? = null,
)

/** How to show a comment's fault: what sets it off, what should and does happen, and the lines it fails through. */
data class CommentEvidence(
    val trigger: String,
    val expected: String,
    val actual: String,
    val trace: List<TraceStep>,
    val prove: String,
)

/** One line a fault runs through. */
data class TraceStep(val file: String, val line: Int, val note: String)
