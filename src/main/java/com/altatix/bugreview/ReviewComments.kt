package com.altatix.bugreview

import com.altatix.client.response.CanvasComment
import com.altatix.client.response.DraftCommentResponse
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.client.response.StaticAnalysisResponse
import com.altatix.client.response.StaticFindingResponse

/**
 * The review comments on a range, whatever produced them: static
 * analysis findings and drafted review comments, merged into one list
 * ordered by file, line and severity.
 */
object ReviewComments {
    const val ANALYSIS = "analysis"
    const val REVIEW = "review"
    const val REVIEWER = "reviewer"
    const val NOT_REAL = "not_real"

    private const val DISMISSED = "dismissed"

    /** Severities, most severe first. */
    private val RANK = listOf("blocker", "concern", "question", "nit")

    fun of(analysis: StaticAnalysisResponse?, draft: ReviewDraftResponse?): List<CanvasComment> {
        // one analyzer's rule firing on one line is one comment, however
        // often it was reported
        val findings = (analysis?.findings ?: emptyList())
            .map { finding(it) }.distinctBy { it.id }
        // Places are keyed by file, side and line only, not rule. A drafted copy is dropped
        // wherever any finding sits at that spot.
        val found = findings.map { Triple(it.file, it.side, it.line) }.toSet()
        // The provider is passed per comment, but reviewer-origin comments never receive it.
        val written = (draft?.comments ?: emptyList())
            // dismissed comments are left out
            .filter { it.status != DISMISSED }
            // a drafted comment that copies an analyzer finding at the
            // same place would stand in the list twice
            .filterNot {
                // Both the analysis prefix and a matching place are required. A drafted comment at
                // a finding's place that came from elsewhere is kept.
                it.origin.startsWith("$ANALYSIS:") && Triple(it.file, it.side, it.line) in found
            }
            .map { written(it, draft?.provider) }
        // Sort keys apply in turn: file, then line, then severity rank. Comments on the same line
        // put a blocker before a nit.
        return (findings + written).sortedWith(
            compareBy({ it.file }, { it.line }, { severityRank(it.severity) }),
        )
    }

    /** Most severe first, unknowns last. */
    fun severityRank(severity: String): Int {
        val index = RANK.indexOf(severity)
        // An unknown severity ranks 4, after nit at 3, so it sorts last and never throws.
        return if (index < 0) RANK.size else index
    }

    /**
     * The id joins analyzer, rule and place. A repeated report of one rule on one line yields the
     * same id, which the distinctBy relies on.
     */
    private fun finding(f: StaticFindingResponse) = CanvasComment(
        id = "$ANALYSIS:${f.analyzer}/${f.rule}@${f.file}:${f.side}:${f.line}",
        origin = ANALYSIS,
        originLabel = f.title,
        body = f.message,
        severity = f.severity,
        file = f.file,
        side = f.side,
        line = f.line,
        personaSlug = "${f.analyzer}/${f.rule}",
        verdict = f.verdict,
        why = f.why,
        whyLine = f.whyLine,
    )

    /**
     * The review prefix keeps drafted ids apart from analysis ids even if a raw id looks alike.
     */
    private fun written(c: DraftCommentResponse, provider: String?) = CanvasComment(
        id = "$REVIEW:${c.id}",
        origin = if (c.origin == REVIEWER) REVIEWER else REVIEW,
        originLabel = c.originLabel.orEmpty(),
        body = c.body,
        severity = c.severity,
        file = c.file,
        side = c.side,
        line = c.line,
        range = c.startLine,
        personaSlug = c.personaName,
        evidence = c.evidence,
        // only model-drafted prose is stamped: a reviewer's own words
        // belong to a person, who is not a model to name
        provider = provider?.takeIf { c.origin != REVIEWER },
    )
}
