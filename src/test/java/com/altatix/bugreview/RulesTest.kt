/*
 * Checks the rules that turn review data into what is shown: where comments land among a story's
 * chapters, how analysis findings and draft comments merge, which state a story gets, which next
 * actions are offered, how the confirm brief is written, how requirements are checked and how run
 * results are parsed. Each test builds its input from the Fixtures builders and compares exact
 * lists or strings. A change to the wording of those rules therefore needs the expected text here
 * changed with it.
 */
package com.altatix.bugreview

import com.altatix.bugreview.requirement.RequirementCheck
import com.altatix.bugreview.requirement.RequirementResults
import com.altatix.client.response.CanvasAnalysis
import com.altatix.client.response.CanvasDraft
import com.altatix.client.response.CommentEvidence
import com.altatix.client.response.RequirementVerdictResponse
import com.altatix.client.response.SneakTesting
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RulesTest {
    @Test
    fun `comment placement`() {
        // Story a's chapter 2 spans a.kt 1..40 and touches shared.kt; story b's chapter 1 spans
        // a.kt 10..12 plus new.kt, whose base was old.kt 50..60, and its chapter 3 touches
        // shared.kt and a test file.
        val stories = listOf(
            story("a", chapter(2, symbols = listOf(symbol("a.kt", head = 1..40)), files = listOf("shared.kt"))),
            story(
                "b",
                chapter(1, symbols = listOf(symbol("a.kt", head = 10..12), symbol("new.kt", head = 1..5, base = 50..60, baseFile = "old.kt"))),
                chapter(3, files = listOf("shared.kt"), tests = listOf("aTest.kt")),
            ),
        )
        val tight = comment("a.kt", 11)
        val wide = comment("a.kt", 30)
        // The base-side comment on old.kt:55 falls in the renamed symbol's base range 50..60; the
        // head-side one on old.kt:3 is expected on chapter 1 too.
        val base = comment("old.kt", 55, side = "base")
        val headSide = comment("old.kt", 3)
        // shared.kt:99 lies in no symbol's range, and both chapters 2 and 3 list the file.
        val carried = comment("shared.kt", 99)
        val test = comment("aTest.kt", 1)
        // other.kt is in no chapter, so its comment ends up in elsewhere.
        val lost = comment("other.kt", 1)
        val placed = CommentPlacement.place(stories, listOf(tight, wide, base, headSide, carried, test, lost))

        assertEquals(listOf(tight, base, headSide), placed.byChange[1])
        // The lowest chapter that touches a file carries its comments.
        assertEquals(listOf(wide, carried), placed.byChange[2])
        assertEquals(listOf(test), placed.byChange[3])
        assertEquals(listOf(lost), placed.elsewhere)
    }

    @Test
    fun `review comments`() {
        // Two identical Magic findings on b.kt:5 and one concern on a.kt:9.
        val analysis = analysis(
            finding("Magic", "b.kt", 5),
            finding("Magic", "b.kt", 5),
            finding("Null", "a.kt", 9, severity = "concern"),
        )
        // copy carries the Magic finding's analysis origin, own is an AI blocker on the same line,
        // gone is dismissed, mine is the reviewer's own and odd has a severity outside the usual
        // ones.
        val draft = draft(
            "ready",
            draftComment("copy", "b.kt", 5, origin = "analysis:detekt/Magic"),
            draftComment("own", "b.kt", 5, severity = "blocker"),
            draftComment("gone", "a.kt", 1, status = "dismissed"),
            draftComment("mine", "a.kt", 9, origin = "reviewer", severity = "nit"),
            draftComment("odd", "a.kt", 9, severity = "unknown"),
        )
        val comments = ReviewComments.of(analysis, draft)

        // The expected list has the concern finding first, then the a.kt comments, then b.kt; the
        // dismissed comment, the second Magic finding and any review:copy entry are absent,
        // leaving one analysis Magic entry.
        assertEquals(
            listOf("analysis:detekt/Null@a.kt:head:9", "reviewer", "review:odd", "review:own", "analysis:detekt/Magic@b.kt:head:5"),
            comments.map { if (it.origin == "reviewer") "reviewer" else it.id },
        )
        // The filter keeps mine and odd: the reviewer's comment has no provider, and the AI one
        // takes the draft's provider.
        assertEquals(listOf(null, "model-co"), comments.filter { it.file == "a.kt" && it.origin != "analysis" }.map { it.provider })
        // The Magic finding, last in order, is labelled by the finding's title.
        assertEquals("Title Magic", comments.last().originLabel)
    }

    @Test
    fun `story state`() {
        // A risky tag gives CARE even beside an untested chapter; with no risk, an untested
        // chapter gives UNTESTED over a tested one; tests alone give TESTED; a tag with risk false
        // and no tests gives READ.
        assertEquals(StoryState.CARE, StoryState.of(story("s", chapter(1, untested = true), chapter(2, tags = listOf(RISK)))))
        assertEquals(StoryState.UNTESTED, StoryState.of(story("s", chapter(1, tests = listOf("t.kt")), chapter(2, untested = true))))
        assertEquals(StoryState.TESTED, StoryState.of(story("s", chapter(1, tests = listOf("t.kt")))))
        assertEquals(StoryState.READ, StoryState.of(story("s", chapter(1, tags = listOf(RISK.copy(risk = false))))))
    }

    @Test
    fun `next actions`() {
        // A brief with no ask and all counts zero, so only the draft, checks, testing and worktree
        // decide the actions.
        val none = ConfirmBrief(null, 0, 0, 0, 0)
        val checks = CanvasAnalysis(emptyList(), emptyList(), emptyList(), 3, 1, 0, 0, 0, null, emptyList(), null)
        // next fixes the brief and checks and varies only the draft state, its findings count, the
        // file count, worktree and the test commands.
        fun next(state: String, findings: Int = 0, files: Int = 2, worktree: Boolean = false, commands: List<String> = emptyList()) =
            NextActions.of(none, checks, CanvasDraft(state, findings, null, null), SneakTesting(2, commands), 0, files, worktree)

        // With no findings, failed, drafting and ready drafts each get their own draft-review
        // text.
        assertEquals("The last draft of the review's comments did not finish.", next("failed").first { it.kind == "draft-review" }.text)
        assertEquals("The review's comments are being drafted now.", next("drafting").first { it.kind == "draft-review" }.text)
        assertEquals("The drafted review has no comment left on this range.", next("ready").first { it.kind == "draft-review" }.text)
        // Once a ready draft has findings, triage alone is offered.
        assertEquals(listOf("triage"), next("ready", findings = 2).map { it.kind })
        // With no draft, draft-review comes before triage; with zero files only triage stays.
        assertEquals(listOf("draft-review", "triage"), next("none").map { it.kind })
        assertEquals(listOf("triage"), next("none", files = 0).map { it.kind })
        // The triage count is 2 though the draft holds 1 finding, so it counts more than the
        // draft's findings.
        assertEquals(2, next("ready", findings = 1).single().count)

        // With worktree set and a test command, run-tests carries the command and commit states
        // the 2 files.
        val all = next("ready", findings = 1, worktree = true, commands = listOf("mvn test"))
        assertEquals(listOf("triage", "run-tests", "commit"), all.map { it.kind })
        assertEquals(listOf("mvn test"), all[1].runs)
        assertEquals("2 files of uncommitted work.", all[2].text)

        // Counts run comments 2, risks 1, cases 0, untested 0, then requirements 1, so the first
        // action's count is 2 + 1 + 0 + 0 + 1 = 4, and its text names each non-zero count.
        val brief = ConfirmBrief("ask", 2, 1, 0, 0, requirements = 1)
        val hunt = NextActions.of(brief, checks, CanvasDraft("ready", 1, null, null), SneakTesting(0, emptyList()), 0, 0, false)[0]
        assertEquals("A run of the app can show 1 requirement, 2 comments and 1 risk: until one does, none of it is proven.", hunt.text)
        assertEquals(4, hunt.count)
    }

    @Test
    fun `confirm brief`() {
        // The break-it, actual and prove-it lines under a comment come from this evidence; the
        // empty second field adds no line.
        val evidence = CommentEvidence("Log in twice", "", "It locks", emptyList(), "A test")
        // Lockout has a quiet change and a risky one with two comments, one judged not_real; Docs
        // has nothing to claim; Export has one untested change.
        val stories = listOf(
            canvasStory(
                "Lockout",
                canvasChange("Quiet"),
                canvasChange("Counting", listOf(comment("a.kt", 3, title = "Never resets", evidence = evidence), comment("a.kt", 4, verdict = "not_real")), listOf(RISK)),
            ),
            canvasStory("Docs", canvasChange("Nothing")),
            canvasStory("Export", canvasChange("Csv", untested = true)),
        )
        // R1 is judged unmet, and the list shows that judgment with its reason beside the
        // requirement.
        val verdicts = listOf(RequirementVerdictResponse("R1", "unmet", "it never locks", null, null, null))
        // The base-side comment on z.kt is on no change and gets its own heading.
        val brief = ConfirmBrief.of("main", "WORKTREE", stories, listOf(comment("z.kt", 1, side = "base")), listOf(requirement("R1")), verdicts)

        // Comments are 2 (a.kt:3 and z.kt:1, with not_real dropped), so claims number 1
        // requirement + 2 comments + 1 risk + 1 untested = 5.
        assertEquals(listOf(1, 1, 0, 1, 1, 5), with(brief) { listOf(comments - 1, risks, cases, untested, requirements, claims) })
        val list = brief.list!!
        assertTrue(list.startsWith("Requirements the change must meet\n\n  1. Requirement R1, Lockout (the review judged it not met: it never locks)"))
        // Claim numbers run across the whole list, and a change is numbered by story and change,
        // so Lockout's second change is 1.2.
        assertTrue("1. Lockout\n\nChange 1.2: Counting\n  f, a.kt:1-9 (modified)\n  2. Comment (nit) at a.kt:3: Never resets. Body of a.kt:3\n     Break it with: Log in twice\n     Actually: It locks\n     Prove it: A test\n  3. Needs care" in list)
        assertTrue("3. Export\n\nChange 3.1: Csv\n  f, a.kt:1-9 (modified)\n  4. Its behavior changed and no test did." in list)
        assertTrue("On no change of a story\n\n  5. Comment (nit) at z.kt:1 before the change: Body of z.kt:1" in list)
        // The not_real comment and the Docs story are left out.
        assertTrue(!list.contains("a.kt:4") && !list.contains("Docs"))
        assertTrue(brief.ask!!.startsWith("Prove or disprove this audit of the uncommitted changes against `main`"))
        assertTrue("The first 1 claim is a requirement" in brief.ask!!)

        // With nothing to claim there is no ask and no list.
        val empty = ConfirmBrief.of("a", "b", listOf(canvasStory("S", canvasChange("C"))), emptyList())
        assertNull(empty.ask)
        assertNull(empty.list)
        assertEquals(0, empty.claims)
    }

    @Test
    fun `requirement check`() {
        // Both pass, and a new requirement may leave before empty.
        assertEquals(emptyList(), RequirementCheck.issues(listOf(requirement("R1"), requirement("R2", kind = "new").copy(before = ""))))
        // Each copy breaks fields: r1 its id, title and kind; X its id, an empty before on a
        // changed one and the after "It works"; R3 an after that repeats before; R4 a vague after
        // and check; R5 only its check.
        val bad = listOf(
            requirement("R1"),
            requirement("r1").copy(title = " ", kind = "other"),
            requirement("X").copy(before = "", after = "It works"),
            requirement("R3").copy(after = "The sixth try is checked."),
            requirement("R4").copy(after = "Login is faster", check = "Verify it works."),
            requirement("R5").copy(after = "Login is faster than 200 ms", check = "Run it"),
        )
        val found = RequirementCheck.issues(bad).map { "${it.requirement} ${it.field}" }
        assertEquals(
            listOf("r1 id", "r1 title", "r1 kind", "X id", "X before", "X after", "R3 after", "R4 after", "R4 check", "R5 check"),
            found,
        )
    }

    @Test
    fun `requirement results`() {
        // Three fenced blocks: the first has a padded id, a spaced result and an empty id; the
        // second is not JSON; the third gives R2 a blank command and repeats R1.
        val text = """
            ```requirement-results
            [{"id": " r1 ", "result": "Not Reached", "detail": " no db "}, {"id": "", "result": "passed"}]
            ```
            ```requirement-results
            not json ```
            ```requirement-results
            [{"id": "R2", "result": "failed", "command": " "}, {"id": "R1", "result": "passed", "command": "mvn test"}]
            ```
        """.trimIndent()
        val runs = RequirementResults.of(text)
        // The third block's R1 replaces the first's, R2's blank command becomes null, and the
        // broken block and the empty id add nothing.
        assertEquals(listOf("R1 passed mvn test", "R2 failed null"), runs.map { "${it.id} ${it.result} ${it.command}" })
        // Cut before the broken block, only the first block's entry remains, with "Not Reached"
        // turned into not_reached.
        assertEquals("not_reached", RequirementResults.of(text.substringBefore("```requirement-results\nnot")).single().result)
    }
}
