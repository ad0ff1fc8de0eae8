/*
 * Builds the ordered list of next steps offered on a review page from the brief, the analysis
 * counts, the draft's state, the test plan and the change and file counts. `of` checks five
 * conditions in a fixed order: find bugs, draft review, triage, run tests, commit. It adds an
 * action only when its condition holds, so the list can be empty. `findBugs` writes the hunt's
 * description from the brief's nonzero counts. The object keeps no state between calls.
 */
package com.altatix.bugreview

import com.altatix.client.response.CanvasAction
import com.altatix.client.response.CanvasAnalysis
import com.altatix.client.response.CanvasDraft
import com.altatix.client.response.SneakTesting

/**
 * Which hunter steps fit the evidence on the page, in order: find the
 * bugs that hide in what changed, draft the review, triage what the
 * analyzers flag, run the tests that accompany the change, commit what
 * sits in the working tree.
 */
object NextActions {
    /**
     * These ids are passed as the first argument of each CanvasAction, so they identify the step.
     */
    const val FIND_BUGS = "find-bugs"
    const val DRAFT_REVIEW = "draft-review"
    const val TRIAGE = "triage"
    const val RUN_TESTS = "run-tests"
    const val COMMIT = "commit"

    internal fun of(
        brief: ConfirmBrief,
        analysis: CanvasAnalysis,
        draft: CanvasDraft,
        testing: SneakTesting,
        changes: Int,
        files: Int,
        worktree: Boolean,
    ): List<CanvasAction> {
        return buildList {
            // The hunt is left out only when nothing changed and the brief claims nothing. For
            // example, changes = 0 with claims = 2 still adds it.
            if (changes > 0 || brief.claims > 0)
                add(
                    CanvasAction(
                        FIND_BUGS,
                        findBugs(brief),
                        brief.claims,
                        brief.ask,
                    ),
                )
            // At most one draft-review action comes out of this `when`. Any state other than the
            // three named ones offers a first draft, but only when `files` is above zero.
            when (draft.state) {
                "failed" -> add(
                    CanvasAction(
                        DRAFT_REVIEW,
                        "The last draft of the review's comments did not finish.",
                    ),
                )
                "drafting" -> add(
                    CanvasAction(
                        DRAFT_REVIEW,
                        "The review's comments are being drafted now.",
                    ),
                )
                // a finished draft is only offered again when none of its comments is left
                "ready" -> if (draft.findings == 0)
                    add(
                        CanvasAction(
                            DRAFT_REVIEW,
                            "The drafted review has no comment left on this range.",
                        ),
                    )
                else -> if (files > 0)
                    add(
                        CanvasAction(
                            DRAFT_REVIEW,
                            "No review comments are drafted for this range yet.",
                        ),
                    )
            }
            // Findings that have no verdict yet. For example, 5 findings with 3 verdicts gives 2,
            // so the text reads with "are". If verdicts outnumber findings, the value goes
            // negative and no triage action is added.
            val open = analysis.findings - analysis.verdicts
            if (open > 0)
                add(
                    CanvasAction(
                        TRIAGE,
                        "${Words.count(open, "finding")} of the analyzers ${
                            if (open == 1) "is" else "are"
                        } not judged in context yet.",
                        open,
                    ),
                )
            // This test depends only on the commands, so the action is added even when
            // `testing.tests` is zero. The commands are passed on as `runs`.
            if (testing.commands.isNotEmpty())
                add(
                    CanvasAction(
                        RUN_TESTS,
                        "${Words.count(
                            testing.tests,
                            "test file",
                        )} changed with it; nothing here has run them.",
                        testing.tests,
                        runs = testing.commands,
                    ),
                )
            // A commit is offered only for a working tree with at least one file counted.
            if (worktree && files > 0)
                add(
                    CanvasAction(
                        COMMIT,
                        "${Words.count(files, "file")} of uncommitted work.",
                        files,
                    ),
                )
        }
    }

    /**
     * Describes the hunt by counting what the brief claims; counts of
     * zero are left out.
     */
    private fun findBugs(brief: ConfirmBrief): String {
        // `listOfNotNull` drops the nulls produced by zero counts, and the rest keep this order.
        // For example, requirements = 2, risks = 0 and cases = 1 give two parts: the requirements,
        // then the cases with " to try" appended.
        val parts = listOfNotNull(
            if (brief.requirements > 0)
                Words.count(
                    brief.requirements,
                    "requirement",
                ) else null,
            if (brief.comments > 0) Words.count(
                brief.comments,
                "comment",
            ) else null,
            if (brief.risks > 0) Words.count(brief.risks, "risk") else null,
            if (brief.cases > 0) Words.count(
                brief.cases,
                "case",
            ) + " to try" else null,
            if (brief.untested > 0)
                Words.count(brief.untested, "change") + " with no test" else null,
        )
        // When every count is zero, the fallback text says the hunt works from the changes alone.
        return if (parts.isEmpty())
            "The page makes no claim a run could show; a hunt looks in what changed by itself."
        else
            "A run of the app can show ${Words.join(
                parts,
            )}: until one does, none of it is proven."
    }
}
