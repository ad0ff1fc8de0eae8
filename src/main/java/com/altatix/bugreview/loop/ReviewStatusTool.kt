/*
 * Builds a plain-text status report for one revision range and changes nothing, matching its READ
 * effect. It resolves base and head from the call's arguments through targets, then reads the
 * stored review draft and the requirements for that range. It writes the draft's state, a tally of
 * comments that are not dismissed, the posted link and the summary. Each requirement follows as a
 * line, joined by id with the draft's verdict and the run's outcome. The companion maps turn state
 * and event codes into phrases, and an unknown code is printed as it is.
 */
package com.altatix.bugreview.loop

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.bugreview.requirement.ReviewRequirements
import com.altatix.codereview.draft.ReviewDrafts
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
* Reads where the review stands for a change: whether it was reviewed,
* what the review concluded, what was drafted and what was posted, and the change's requirements with
* their state and what a run showed.
*/
class ReviewStatusTool(
    private val drafts: ReviewDrafts,
    private val requirements: ReviewRequirements,
    private val targets: ReviewTargets,
) : AgentTool {
    override val name = "review_status"
    override val title = "Reading where the review stands"
    override val description =
        "Where a change's review stands in WTFCode's Code Review: whether it was reviewed, its verdict " +
            "and summary, its comments by severity, whether it was posted; and its requirements (what the " +
            "change must do), their state, the review's verdict on each and what a run showed. " +
            "Leave base and head out for the range open in Code Review."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "base",
            "The older revision, as Code Review names it. Leave out for the range open in Code Review.",
        )
        .addStringProperty(
            "head",
            "The newer revision, or WORKTREE for the files on disk. Leave out with base.",
        )
        .build()
    override val effect = ToolEffect.READ

    override suspend fun call(call: ToolCall): ToolResult {
        // Both arguments are optional, and targets.of picks the range when they are absent;
        // target.said is the range as it appears in the report's first line.
        val target = targets.of(call.arguments)
        val draft = drafts.draft(target.base, target.head)
        val kept = requirements.of(target.base, target.head)

        val out = StringBuilder()
        out.append("Review of ${target.said}.\n\n")

        // Any state other than failed, drafting or none is treated as a finished review and
        // reports the model and verdict.
        when (draft.state) {
            "failed" -> out.append("The last review failed${draft.error?.let { ": $it" }.orEmpty()}.\n")
            "drafting" ->
                out.append("The review is being written now${draft.activity?.let { ": $it" }.orEmpty()}.\n")
            "none" ->
                out.append("Not reviewed yet: the person presses Review in Code Review to draft one.\n")
            else -> {
                val model = draft.model?.let { " on $it" }.orEmpty()
                // Unmapped events print their raw code; for example "request_changes" becomes
                // "request changes".
                val event = EVENTS[draft.event] ?: draft.event
                out.append("Reviewed$model; its verdict: $event.\n")
            }
        }

        // Dismissed comments drop out of every count below, including the not-judged remainder.
        val live = draft.comments.filter { it.status != ReviewCommentsTool.DISMISSED }
        if (live.isNotEmpty()) {
            // For example, severities major, minor and major give "2 major, 1 minor".
            val bySeverity = live.groupingBy { it.severity }.eachCount()
                .entries.joinToString { "${it.value} ${it.key}" }
            // A reviewer-written comment counts as the reviewer's whatever its status, and only
            // comments from other origins count as approved. With 5 live comments, 2 from the
            // reviewer and 1 approved, the remainder is 5 - 2 - 1 = 2 not judged.
            val mine = live.count { it.origin == ReviewCommentsTool.REVIEWER }
            val approved =
                live.count { it.origin != ReviewCommentsTool.REVIEWER && it.status == ReviewCommentsTool.APPROVED }
            out.append(
                "Comments: $bySeverity; $mine written by the reviewer, $approved approved from the " +
                    "AI review, ${live.size - mine - approved} not judged yet.",
            )
            out.append(" review_comments reads them.\n")
        }

        draft.postedUrl?.let { out.append("Posted to GitHub: $it\n") }
        // A blank summary adds nothing; any other summary is trimmed before it is appended.
        draft.summary.takeIf { it.isNotBlank() }?.let { out.append("\nSummary:\n").append(it.trim()).append('\n') }

        val state = STATES[kept.state] ?: kept.state
        out.append("\nRequirements: $state.\n")

        // If two entries share an id, associateBy keeps the last one.
        val verdicts = draft.requirements.associateBy { it.id }
        val runs = kept.runs.associateBy { it.id }
        // Only the stored requirements are listed, so a draft verdict or run whose id matches none
        // of them is not shown.
        for (r in kept.requirements) {
            out.append("- ${r.id} ${r.title} (${r.kind}). When ${r.`when`}")
            // The before clause is left out when it is blank, while after and check are always
            // printed.
            if (r.before.isNotBlank()) out.append("; before: ${r.before}")
            out.append("; after: ${r.after}; check: ${r.check}.")
            verdicts[r.id]?.let { v ->
                val why = v.why.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
                out.append(" Review: ${v.verdict}$why.")
            }
            runs[r.id]?.let { outcome ->
                val detail = outcome.detail.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
                out.append(" Run: ${outcome.result}$detail.")
            }
            out.append('\n')
        }
        // Issues come after all the requirement lines and are indented, each naming its
        // requirement and field rather than sitting under that requirement.
        for (issue in kept.issues) {
            out.append("  Can't be checked as written: ${issue.requirement} ${issue.field}: ${issue.text}\n")
        }
        // The hint pointing to propose_requirements appears only when no requirements exist.
        if (kept.state == ReviewRequirements.NONE) {
            out.append("propose_requirements writes them as a draft for the person to confirm.\n")
        }
        return ToolResult.success(out.toString())
    }

    companion object {
        private val STATES =
            mapOf(
                ReviewRequirements.NONE to "none yet",
                ReviewRequirements.DRAFT to
                    "a draft, not confirmed: the review does not judge the change against them until " +
                    "the person confirms",
                ReviewRequirements.CONFIRMED to "confirmed by the person; the review judges the change against them",
                ReviewRequirements.SKIPPED to "the person chose to review without requirements",
            )

        private val EVENTS =
            mapOf(
                "comment" to "comment",
                "approve" to "approve",
                "request_changes" to "request changes",
            )
    }
}
