package com.altatix.client.response

/** A range's requirements as stored, with what keeps each from being checked. */
data class ReviewRequirementsResponse(
    val base: String,
    val head: String,
    val state: String,
    val sources: List<RequirementSourceResponse>,
    val requirements: List<ReviewRequirement>,
    val issues: List<RequirementIssue>,
    val updatedAt: Long?,
    val runs: List<RequirementRunResponse>,
)

/** One behavior the change must have: in [when], [before] became [after], seen by [check]. */
data class ReviewRequirement(
    val id: String,
    val title: String,
    val kind: String,
    val `when`: String,
    val before: String,
    val after: String,
    val check: String,
    val quote: String? = null,
) {
    /**
     * show_review_requirements offers exactly these in its schema and fills in "changed" when kind
     * is missing, so a kind added here reaches that schema too.
     */
    companion object {
        /** The kinds a requirement can be. */
        val KINDS = listOf("changed", "new", "kept")
    }
}

/** What keeps one field of a requirement from being checked. */
data class RequirementIssue(val requirement: String, val field: String, val text: String)

/** A stored source, with the length of its words when they can be read. */
data class RequirementSourceResponse(
    val id: String,
    val kind: String,
    val title: String,
    val file: String?,
    val ref: String?,
    val length: Int?,
    val addedAt: Long,
)

/** What a run showed of one requirement. */
data class RequirementRunResponse(
    val id: String,
    val result: String,
    val detail: String,
    val command: String?,
    val checkedAt: Long? = null,
) {
    /**
     * The results a run can report, in the same way KINDS lists the kinds.
     */
    companion object {
        /** The results a run can report. */
        val RESULTS = listOf("passed", "failed", "not_reached")
    }
}

/** An AI session whose prompts can be a source; [current] when it made the range's head. */
data class RequirementSessionResponse(
    val id: String,
    val title: String,
    val branch: String?,
    val current: Boolean = false,
)
