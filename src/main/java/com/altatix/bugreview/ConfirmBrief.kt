/*
 * Builds the prompt for a run that must prove or disprove an audit, plus counts of each kind of
 * claim in it. `of` walks the requirements, then each story's changes, then the comments on no
 * change, all in one pass. One running counter numbers every claim across these sections. The rows
 * it builds become both the numbered `list` and the body of `ask`, which opens with instructions
 * naming the range and the total. When nothing is claimed, the brief carries only the counts, and
 * `ask` and `list` stay null.
 */
package com.altatix.bugreview

import com.altatix.client.response.CanvasComment
import com.altatix.client.response.CanvasHunk
import com.altatix.client.response.CanvasStory
import com.altatix.client.response.CommentEvidence
import com.altatix.client.response.RequirementVerdictResponse
import com.altatix.client.response.ReviewRequirement

/**
 * What a `bugreview confirm` run is asked to prove or disprove, written from a canvas.
 */
internal data class ConfirmBrief(
    val ask: String?,
    val comments: Int,
    val risks: Int,
    val cases: Int,
    val untested: Int,
    val list: String? = null,
    val requirements: Int = 0,
) {
    /**
     * Should equal the highest number handed out by `of`, because every numbered row bumps exactly
     * one of these counters or is a requirement.
     */
    val claims: Int get() = comments + risks + cases + untested + requirements

    companion object {
        /**
         * Numbers every claim across one list: requirements first, then each story's changes with
         * their claims under them, then comments on no change of a story.
         */
        fun of(
            base: String,
            head: String,
            stories: List<CanvasStory>,
            elsewhere: List<CanvasComment>,
            requirements: List<ReviewRequirement> = emptyList(),
            verdicts: List<RequirementVerdictResponse> = emptyList(),
        ): ConfirmBrief {
            // `rows` is shared by every section, so their order here is the order in the brief.
            // `claims` is the running number, and `judged` keeps the last verdict for each id if
            // ids repeat.
            val rows = mutableListOf<String>()
            var claims = 0
            val judged = verdicts.associateBy { it.id }

            if (requirements.isNotEmpty()) {
                rows += ""
                rows += "Requirements the change must meet"
                rows += ""
                for (requirement in requirements) {
                    // Prefix increment makes the first claim 1, so requirements always take the
                    // lowest numbers, which the `asked` sentence relies on.
                    rows += "  ${++claims}. ${requirement(requirement, judged[requirement.id]).indent()}"
                }
            }

            var comments = 0
            var risks = 0
            var cases = 0
            var untested = 0
            var evidenced = 0
            for ((number, story) in stories.withIndex()) {
                // `at` counts every change of the story, including ones later dropped for having
                // no claims. A story whose second change is empty still shows "Change 1.3" for its
                // third.
                val changes = story.changes.mapIndexedNotNull { at, change ->
                    val claimsOfChange = buildList {
                        for (comment in change.comments.claimed()) {
                            add(comment(comment))
                            comments++
                            if (comment.evidence != null) evidenced++
                        }
                        for (tag in change.tags.filter { it.risk }) {
                            add("Needs care, ${tag.label}: ${tag.why}")
                            risks++
                        }
                        for (case in change.cases) {
                            val where = case.at?.let { " (${it.file}:${it.startLine})" } ?: ""
                            add("Try ${case.function}, ${case.title}: ${case.text}$where")
                            cases++
                        }
                        if (change.untested) {
                            add("Its behavior changed and no test did.")
                            untested++
                        }
                    }
                    if (claimsOfChange.isEmpty()) null
                    else buildList<String> {
                        add("Change ${number + 1}.${at + 1}: ${change.title}")
                        change.hunks.forEach { add("  ${where(it)}") }
                        // Hunk locations are listed before the claims and get no number. The
                        // counter carries on from the previous story rather than restarting.
                        claimsOfChange.forEach { add("  ${++claims}. ${it.indent()}") }
                    }
                }
                // A story whose changes all have no claims gets no heading at all.
                if (changes.isEmpty()) continue
                rows += ""
                rows += "${number + 1}. ${story.title}"
                changes.forEach { rows += ""; rows += it }
            }
            val loose = elsewhere.claimed()
            if (loose.isNotEmpty()) {
                rows += ""
                rows += "On no change of a story"
                rows += ""
                for (comment in loose) {
                    rows += "  ${++claims}. ${comment(comment).indent()}"
                    comments++
                    if (comment.evidence != null) evidenced++
                }
            }

            val brief = ConfirmBrief(null, comments, risks, cases, untested, requirements = requirements.size)
            // Counts are still returned when there are zero claims, but `ask` and `list` stay
            // null.
            if (claims == 0) return brief

            // A `head` of "WORKTREE" switches the wording to uncommitted changes against `base`.
            val range = if (head == "WORKTREE") "the uncommitted changes against `$base`"
            else "what changed between `$base` and `$head`"
            // Picks the verb to agree with the count: 1 gives "carries", and 3 gives "carry".
            val proven = if (evidenced == 0) ""
            else "${Words.count(evidenced, "claim")} carr${if (evidenced == 1) "ies" else "y"} " +
                "the auditor's evidence: how to break it, the lines it fails through, what should happen and what happens, " +
                "and how to prove it. For those, write and run the test the evidence describes, as close to it " +
                "as you can reach: it is the source of the run, not a hint. "
            val asked = if (requirements.isEmpty()) ""
            else "The first ${Words.count(requirements.size, "claim")} " +
                "${if (requirements.size == 1) "is a requirement" else "are requirements"} the change must meet: " +
                "run each one's check, and report a bug when the app does not do what its after says. "

            val opening = buildString {
                append("Prove or disprove this audit of ").append(range)
                append(" by running the app.")
                append(" Under each change is what the audit claims about it, numbered 1 to $claims. ")
                append(asked).append(proven)
                append("For each number, try to show it with a run: report a bug when a run shows the problem, ")
                append("with the run that shows it, and at the end say which numbers a run showed to be fine and which you could not reach.")
            }
            val ask = (listOf(opening) + rows).joinToString("\n")
            val list = rows.joinToString("\n")
            // `ask` joins the opening with rows that begin with a blank line, which separates them
            // from it. `list` drops the leading and trailing blank lines.
            return brief.copy(ask = ask, list = list.trim('\n'))
        }

        /** A requirement as a claim, with the review's verdict on it when there is one. */
        private fun requirement(requirement: ReviewRequirement, verdict: RequirementVerdictResponse?): String = buildList {
            // Only the verdict strings "unmet" and "met" add a note. A blank `why` on "unmet"
            // leaves the note without a colon.
            val judged = when (verdict?.verdict) {
                "unmet" -> " (the review judged it not met" + (verdict.why.takeIf { it.isNotBlank() }?.let { ": $it" } ?: "") + ")"
                "met" -> " (the review judged it met from the code; a run has not shown it)"
                else -> ""
            }
            add("Requirement ${requirement.id}, ${requirement.title}$judged")
            add("When: ${requirement.`when`}")
            // For kind "new" no before line is shown, and for "kept" it is shown as "Must stay"
            // with no after line. Any other kind shows both before and after.
            if (requirement.kind != "new") {
                add(if (requirement.kind == "kept") "Must stay: ${requirement.before}" else "Before: ${requirement.before}")
            }
            if (requirement.kind != "kept") add("After: ${requirement.after}")
            add("Check: ${requirement.check}")
        }.joinToString("\n")

        /** Claims the auditor has not disproved. */
        private fun List<CanvasComment>.claimed(): List<CanvasComment> = filterNot { it.verdict == ReviewComments.NOT_REAL }

        private fun comment(comment: CanvasComment): String = buildString {
            append("Comment (${comment.severity}) at ${comment.file}:${comment.line}")
            if (comment.side == "base") append(" before the change")
            // A blank origin label is left out, rather than leaving a stray ". " before the body.
            append(": ${comment.originLabel.takeIf { it.isNotBlank() }?.let { "$it. " }.orEmpty()}${comment.body}")
            // The auditor's evidence, when there is any, follows the claim.
            comment.evidence?.let { append("\n").append(evidence(it)) }
        }

        private fun evidence(evidence: CommentEvidence): String = buildList {
            add("Break it with: ${evidence.trigger}")
            // The trace is written as one chain of file:line steps joined by arrows, and a step's
            // note is added only when it isn't blank.
            if (evidence.trace.isNotEmpty()) add(
                "It fails through: " + evidence.trace.joinToString(" → ") { step ->
                    "${step.file}:${step.line}" + if (step.note.isBlank()) "" else " (${step.note})"
                }
            )
            if (evidence.expected.isNotBlank()) add("Expected: ${evidence.expected}")
            if (evidence.actual.isNotBlank()) add("Actually: ${evidence.actual}")
            add("Prove it: ${evidence.prove}")
        }.joinToString("\n")

        private fun where(hunk: CanvasHunk): String {
            // The head line range is used over the base range. With neither range, only the file
            // is shown.
            val lines = hunk.head ?: hunk.base
            val at = if (lines == null) hunk.file else "${hunk.file}:${lines.start}-${lines.end}"
            return if (hunk.name == null) "$at (${hunk.status})" else "${hunk.name}, $at (${hunk.status})"
        }

        /**
         * Trims the text, then indents each continuation line by five spaces so multi-line claims
         * stay under their numbered row.
         */
        private fun String.indent(): String = trim().lines().joinToString("\n     ")
    }
}
