package com.altatix.client.response

/**
 * The review's draft of a range: its comments, its verdicts on the requirements, and, once posted,
 * where. [state] is none, drafting, ready or failed.
 */
data class ReviewDraftResponse(
    val state: String = "none",
    val comments: List<DraftCommentResponse>,
    val model: String?,
    val provider: String?,
    val requirements: List<RequirementVerdictResponse>,
    val summary: String = "",
    val error: String?,
    val activity: String?,
    val event: String?,
    val postedUrl: String?,
)

/** A drafted comment; [status] is pending, approved or dismissed. */
data class DraftCommentResponse(
    val id: String,
    val origin: String,
    val originLabel: String?,
    val body: String,
    val severity: String,
    val file: String,
    val side: String,
    val line: Int,
    val startLine: Int?,
    val personaName: String?,
    val evidence: CommentEvidence?,
    val status: String,
)

/** The review's verdict on one requirement. */
data class RequirementVerdictResponse(
    val id: String,
    val verdict: String,
    val why: String,
    val file: String?,
    val line: Int?,
    val evidence: CommentEvidence?,
)

/** How far the draft of a range has come. */
data class DraftProgressResponse(val state: String, val reviewed: Boolean)

/** One numbered line of an activity log. */
data class DraftLogLine(
    val seq: Int,
    val type: String,
    val text: String,
    val path: String?,
    val id: String?,
    val score: Int?,
)
