package com.altatix.bugreview

import com.altatix.bugreview.requirement.ReviewRequirementException
import com.altatix.bugreview.requirement.ReviewRequirements
import com.altatix.client.response.ReviewCanvasResponse
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.client.response.ReviewRequirementsResponse
import com.altatix.client.response.StaticAnalysisResponse
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.analysis.ChangeAnalysis
import com.altatix.codereview.briefing.ChangeBriefing
import com.altatix.codereview.draft.ReviewDrafts
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Default [BugReview]: composes the Canvas from the change briefing, the static analysis,
 * the review draft and, when [requirements] is wired, the intent read — all fetched concurrently.
 */
class DefaultBugReview internal constructor(
    internal val briefing: ChangeBriefing,
    private val analysis: ChangeAnalysis,
    private val drafts: ReviewDrafts,
    private val requirements: ReviewRequirements? = null,
) : BugReview {

    /**
     * Only the briefing call is unguarded: if it throws, coroutineScope cancels the other three
     * fetches and the whole call fails.
     */
    override suspend fun canvas(base: String, head: String): ReviewCanvasResponse? = coroutineScope {
        // All four fetches start before any await, so the Canvas takes as long as the slowest one
        // rather than their sum.
        val sneak = async { briefing.sneak(base, head) }
        val checked = async { checked(base, head) }
        val draft = async { drafted(base, head) }
        val intent = async { intent(base, head) }
        // The analysis result is unpacked once so its value and its error reach the composer
        // separately; a failure arrives as a message, not an exception.
        val c = checked.await()
        CanvasComposer.compose(sneak.await(), c.analysis, c.error, draft.await(), intent.await())
    }

    /** Intent read; null when no requirements are wired or the read fails. */
    private suspend fun intent(base: String, head: String): ReviewRequirementsResponse? =
        try {
            // Fail soft: a [ReviewRequirementException] is just "no intent", never a crash.
            requirements?.of(base, head)
        } catch (_: ReviewRequirementException) {
            null
        }

    /** An analysis failure becomes [Checked.error] instead of failing the whole Canvas. */
    private suspend fun checked(base: String, head: String): Checked =
        try {
            Checked(analysis.analysis(base, head), null)
        } catch (e: CodeReviewException) {
            // Only the message is kept, which may itself be null.
            Checked(null, e.message)
        }

    /** Null whenever the draft call fails. */
    private suspend fun drafted(base: String, head: String): ReviewDraftResponse? =
        try {
            drafts.draft(base, head)
        } catch (_: CodeReviewException) {
            null
        }

    /**
     * Exactly one of the two fields is set by checked.
     */
    internal class Checked(
        val analysis: StaticAnalysisResponse?,
        val error: String?,
    )
}
