/*
 * Checks DefaultBugReview.canvas against the example data files the stubs read. One test checks
 * that the stories, comment placement, counts and next steps come out as expected. The other
 * checks that a failed analysis shows up as an error on the checks, with no draft and no triage
 * step.
 */
package com.altatix.bugreview

import com.altatix.stubs.FileChangeAnalysis
import com.altatix.stubs.FileChangeBriefing
import com.altatix.stubs.FileReviewDrafts
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class DefaultBugReviewTest {
    /**
     * Built from the three stubs with no requirements; the second test expects canvas.requirements
     * to be null.
     */
    private fun review(data: java.nio.file.Path) =
        DefaultBugReview(FileChangeBriefing(data), FileChangeAnalysis(data), FileReviewDrafts(data))

    @Test
    fun `the canvas ranks stories, places comments and counts what it shows`() = runBlocking<Unit> {
        val canvas = review(exampleData()).canvas("main", "feature/login-lockout")!!

        assertEquals(listOf("care", "untested"), canvas.stories.map { it.state })
        val counted = canvas.stories[0].changes[0]
        // The approved draft comment on Accounts.kt is carried by the chapter that touches the file;
        // the two findings sit in the tightest symbol, Login.locked, which Login.attempt holds too.
        assertEquals(
            listOf("review:c1", "review:c2", "analysis:detekt/MagicNumber@src/auth/Login.kt:head:30",
                "analysis:semgrep/timing-compare@src/auth/Login.kt:head:54"),
            counted.comments.map { it.id },
        )
        assertEquals(listOf("review:c3"), canvas.comments.map { it.id })
        // comments is 5: the four placed on the first chapter plus review:c3, which is left at
        // canvas level.
        assertEquals(listOf(3, 1, 1, 5), with(canvas.stats) { listOf(changes, risks, untested, comments) })
        // The two analysis comments match findings 2, and review:c1 to c3 match the draft's 3
        // findings.
        assertEquals(listOf(2, 1), with(canvas.checks) { listOf(findings, verdicts) })
        assertEquals(listOf("ready", 3), with(canvas.draft) { listOf(state, findings) })
        assertEquals(listOf(false, true), canvas.map.map { it.skipped })
        assertEquals(listOf("find-bugs", "triage", "run-tests"), canvas.next.map { it.kind })
        assertEquals(8, canvas.next[0].count)
    }

    @Test
    fun `an analysis that fails leaves its reason on the checks and no triage`() = runBlocking<Unit> {
        val data = exampleData("sneak.json")
        val canvas = review(data).canvas("main", "feature/login-lockout")!!

        assertEquals("No analysis ran on main → feature/login-lockout.", canvas.checks.error)
        assertEquals(0, canvas.checks.findings)
        assertEquals("none", canvas.draft.state)
        assertNull(canvas.requirements)
        // No draft yet: the canvas offers one.
        assertEquals(listOf("find-bugs", "draft-review", "run-tests"), canvas.next.map { it.kind })
        // Building the canvas must not write a draft file when none exists.
        assertEquals(false, Files.exists(data.resolve("draft.json")))
    }
}
