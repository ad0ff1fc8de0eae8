/*
 * Turns the saved review draft for a revision range into a plain-text briefing that an agent can
 * read without changing anything. call resolves the range through ReviewTargets and loads its
 * draft from ReviewDrafts. It returns a short notice when there is no review yet; otherwise
 * written filters and sorts the comments and builds the text, using comment for each entry and
 * verdict for each unmet requirement. Status, origin and state are compared as exact strings
 * against the companion constants.
 */
package com.altatix.bugreview.loop

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.DraftCommentResponse
import com.altatix.client.response.RequirementVerdictResponse
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.codereview.draft.ReviewDrafts
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * The review's comments still to address on a change.
 *
 * By default this is what the person wrote and what they approved. Dismissed ones are not to fix. With `all`, the AI review's comments nobody has judged yet appear too, marked as such.
 */
public class ReviewCommentsTool(
    private val drafts: ReviewDrafts,
    private val targets: ReviewTargets,
    ) : AgentTool {
    override val name: String = "review_comments"

    override val title: String = "Reading the review's comments"

    override val description: String =
        "The comments to address on a change, as the person left them in WTFCode's Code Review: " +
            "the ones they wrote and the AI review's they approved, each with its file and lines, severity, " +
            "who raised it and its evidence; then the requirements the review found not met. " +
            "Fix them in the code, then ask the person to review again in WTFCode. " +
            "Leave base and head out for the range open in Code Review."

    override val parameters: JsonObjectSchema =
        JsonObjectSchema
            .builder()
            .addStringProperty(
                "base",
                "The older revision: a branch, tag or commit, as Code Review names it. " +
                    "Leave out for the range open in Code Review.",
            ).addStringProperty(
                "head",
                "The newer revision, or WORKTREE for the files on disk. Leave out with base.",
            ).addBooleanProperty(
                "all",
                "Also the AI review's comments the person has not judged yet. Default false.",
            ).build()

    override val effect: ToolEffect = ToolEffect.READ

    override suspend fun call(call: ToolCall): ToolResult {
        val target = targets.of(call.arguments)
        // An absent "all" gives null here, and the comparison with true turns that into false.
        val all = call.arguments["all"]?.asBoolean() == true
        val draft = drafts.draft(target.base, target.head)
        // The notice is returned only when the state is none and there are no comments, so
        // comments left on a draft whose state is none are still listed.
        if (draft.state == STATE_NONE && draft.comments.isEmpty()) {
            return ToolResult.success(
                "No review of ${target.said} yet. Ask the person to open the change in WTFCode's " +
                    "Code Review and press Review, or to leave comments there.",
            )
        }
        return ToolResult.success(written(target, draft, all))
    }

    private fun written(
        target: ReviewTarget,
        draft: ReviewDraftResponse,
        all: Boolean,
    ): String {
        // Dismissed comments are removed first. Judged means written by the reviewer or approved,
        // and the rest are unreviewed AI comments. For example, reviewer/pending, AI/approved,
        // AI/pending and AI/dismissed give 2 judged and 1 unjudged.
        val kept = draft.comments.filter { it.status != DISMISSED }
        val judged = kept.filter { it.origin == REVIEWER || it.status == APPROVED }
        val unjudged = kept.filter { it !in judged }
        // The list is sorted by file, then by first line, using line when there is no startLine.
        // The sort is stable, so ties keep their order in the draft.
        val shown = (if (all) judged + unjudged else judged)
            .sortedWith(compareBy({ it.file }, { it.startLine ?: it.line }))
        val unmet = draft.requirements.filter { it.verdict == "unmet" }
        val out = StringBuilder()
        // The headline counts only judged comments, even when all is true; unjudged ones are
        // mentioned separately only when they are hidden.
        out.append("Review of ${target.said}: ${count(judged.size, "comment")} to address")
        if (unmet.isNotEmpty()) out.append(", ${count(unmet.size, "requirement")} not met")
        out.append('.')
        if (!all && unjudged.isNotEmpty()) {
            out.append(
                " ${count(unjudged.size, "more comment")} from the AI review the person has not " +
                    "judged yet (all: true shows them).",
            )
        }
        if (draft.state == STATE_DRAFTING) out.append(" The review is still being written: more may come.")
        out.append('\n')
        draft.summary.takeIf { it.isNotBlank() }?.let { out.append("\nThe review's summary:\n").append(it.trim()).append('\n') }
        // Numbers start at 1 and follow the sorted order, and membership in judged chooses the
        // origin label.
        shown.forEachIndexed { index, item -> out.append('\n').append(comment(index + 1, item, item in judged)) }
        if (unmet.isNotEmpty()) {
            out.append("\nRequirements the review found not met:\n")
            unmet.forEach { out.append(verdict(it)) }
        }
        out.append("\nNext: fix these in the code. Then tell the person, who reviews again in WTFCode; never post to GitHub yourself.")
        return out.toString()
    }

    private fun comment(
        n: Int,
        c: DraftCommentResponse,
        judged: Boolean,
    ): String {
        val out = StringBuilder()
        // A range is shown only when startLine differs from line. For example, 10 and 14 give
        // "10-14", while a startLine of null or 14 gives "14".
        val lines = if (c.startLine != null && c.startLine != c.line) "${c.startLine}-${c.line}" else "${c.line}"
        val who =
            when {
                c.origin == REVIEWER -> "written by the reviewer"
                judged -> "from the AI review, approved by the reviewer"
                else -> "from the AI review, not judged yet"
            }
        // Any side other than "LEFT" is labelled as the new side.
        out.append("$n. [${c.severity}] ${c.file}:$lines (${if (c.side == "LEFT") "old side" else "new side"}) · $who · id ${c.id}\n")
        // Each line of the body gets a three-space indent, so a multi-line body stays under its
        // entry.
        out.append(c.body.trim().prependIndent("   ")).append('\n')
        c.evidence?.let { e ->
            out.append("   Evidence. Trigger: ${e.trigger}\n")
            if (e.expected.isNotBlank()) out.append("   Should: ${e.expected}\n")
            if (e.actual.isNotBlank()) out.append("   Does: ${e.actual}\n")
            e.trace.forEach { step ->
                val note = if (step.note.isNotBlank()) " (${step.note})" else ""
                out.append("   Through: ${step.file}:${step.line}$note\n")
            }
            out.append("   Prove it: ${e.prove}\n")
        }
        return out.toString()
    }

    private fun verdict(v: RequirementVerdictResponse): String {
        val out = StringBuilder()
        // A blank reason falls back to "not met".
        out.append("- ${v.id}: ${v.why.ifBlank { "not met" }}")
        // The line is appended only with a file, giving "(Foo.kt:42)", or "(Foo.kt)" when there is
        // no line.
        v.file?.let { out.append(" (${it}${v.line?.let { line -> ":$line" } ?: ""})") }
        out.append('\n')
        v.evidence?.let { e -> out.append("  Trigger: ${e.trigger}. Prove it: ${e.prove}\n") }
        return out.toString()
    }

    private fun count(
        n: Int,
        noun: String,
    ): String = "$n $noun${if (n == 1) "" else "s"}"

    companion object {
        const val REVIEWER = "reviewer"
        const val APPROVED = "approved"
        const val DISMISSED = "dismissed"
        const val STATE_NONE = "none"
        const val STATE_DRAFTING = "drafting"
    }
}
