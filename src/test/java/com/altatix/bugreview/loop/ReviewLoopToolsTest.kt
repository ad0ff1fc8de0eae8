/*
 * Drives the review loop's tools the way an agent session would: each call passes JSON arguments
 * by tool name and reads back the reply text. The tools share one temporary project folder, a copy
 * of the example draft, a requirements store over that copy and a focus that has seen main →
 * feature open. Calls given no base and head fall back to that open range. Several tests change
 * the draft file or the requirement state between calls, and later calls in the same test depend
 * on that order.
 */
package com.altatix.bugreview.loop

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.session.SessionRefusal
import com.altatix.bugreview.exampleData
import com.altatix.bugreview.requirement
import com.altatix.bugreview.requirement.ReviewRequirements
import com.altatix.client.Json
import com.altatix.mcp.McpCaller
import com.altatix.stubs.FileReviewDrafts
import com.altatix.stubs.PrintingNotifier
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class ReviewLoopToolsTest {
    private val project = Files.createTempDirectory("project")
    private val data = exampleData("draft.json")
    /**
     * The lambda supplies the project folder; what the store keeps is tied to that folder.
     */
    private val requirements = ReviewRequirements(data, { project })
    /**
     * Marks main → feature as open in this project, so tools given no range review it and say
     * "open in Code Review".
     */
    private val focus = ReviewFocus().apply { saw(project.toString(), "main", "feature") }
    /**
     * Collects the notifier's messages for the propose test to compare.
     */
    private val notices = mutableListOf<String>()
    private val tools = ReviewLoopTools.all(
        FileReviewDrafts(data), requirements, ReviewTargets(focus, { project.toString() }, { null }),
        PrintingNotifier { notices += it }, { project.toString() },
    ).associateBy { it.name }

    /**
     * runBlocking lets each plain test wait on the suspending call; getValue throws for an unknown
     * tool name.
     */
    private fun call(name: String, json: String = "{}") = runBlocking {
        tools.getValue(name).call(ToolCall(Json.mapper.readTree(json))).text
    }

    @Test
    fun `review_comments lists what the person wrote and approved`() {
        val judged = call("review_comments")
        // By default only comments to address are listed, the approved AI one and the reviewer's
        // own, and the rest are counted.
        assertTrue(judged.startsWith("Review of main → feature (open in Code Review): 2 comments to address. 1 more comment"))
        assertTrue("1. [blocker] src/auth/Accounts.kt:12 (new side) · from the AI review, approved by the reviewer · id c1" in judged)
        assertTrue("   Through: src/auth/Accounts.kt:12 (count only grows)" in judged)
        assertTrue("2. [nit] src/auth/Login.kt:22 (new side) · written by the reviewer · id c2" in judged)
        // all: true adds the comment not yet judged in its own numbered list, and dismissed ones
        // still stay out.
        val all = call("review_comments", """{"all": true}""")
        assertTrue("3. [nit] src/auth/Login.kt:22" in all && "1. [question] src/audit/Audit.kt:3 (new side) · from the AI review, not judged yet" in all)
        assertTrue("Dismissed by the person" !in all)

        // Without a draft file the tool says there is no review rather than failing.
        Files.delete(data.resolve("draft.json"))
        assertTrue(call("review_comments").startsWith("No review of main → feature (open in Code Review) yet."))
    }

    @Test
    fun `review_status tells the verdict, the comments and the requirements`() {
        // A given base and head win over the open range and are said to be as asked.
        val status = call("review_status", """{"base": "main", "head": "other"}""")
        assertTrue(status.startsWith("Review of main → other (as asked).\n\nReviewed on reviewer-large; its verdict: request changes.\n"))
        assertTrue("Comments: 1 blocker, 1 nit, 1 question; 1 written by the reviewer, 1 approved from the AI review, 1 not judged yet." in status)
        assertTrue("Requirements: none yet.\npropose_requirements writes them" in status)

        // Writing a list makes a draft, and its check of just "test" is reported as not checkable
        // as written.
        runBlocking { requirements.write("main", "feature", listOf(requirement("R1").copy(check = "test"))) }
        val drafted = call("review_status")
        assertTrue("Requirements: a draft, not confirmed" in drafted)
        assertTrue("- R1 Lockout (changed). When A user fails to log in 5 times; before: The sixth try is checked;" in drafted)
        assertTrue("  Can't be checked as written: R1 check:" in drafted)
    }

    @Test
    fun `propose_requirements writes a draft and leaves the person's requirements be`() {
        // A new requirement with no before and the vague after "It works".
        val list = """{"requirements": [{"title": "Lockout", "kind": "new", "when": "A user fails 5 times", "after": "It works", "check": "Run LoginTest and see it pass"}]}"""
        val said = runBlocking {
            // McpCaller names the calling session, and the first notice quotes that name.
            withContext(McpCaller("Coder")) { tools.getValue("propose_requirements").call(ToolCall(Json.mapper.readTree(list))).text }
        }
        assertTrue(said.startsWith("Proposed 1 requirement for main → feature (open in Code Review), kept as a draft."))
        // The vague after comes back as an issue on R1.
        assertTrue("- R1 after: " in said)
        assertEquals(listOf("[agent-requirements] Requirements draft from Coder (${project})", "[agent-requirements] done: 1 requirement for main → feature. Confirm them in Code Review, or change them first."), notices)
        val kept = runBlocking { requirements.of("main", "feature") }
        assertEquals("draft" to "R1", kept.state to kept.requirements.single().id)
        // The session's own draft is replaced by its next call.
        assertTrue(call("propose_requirements", list.replace("It works", "It is refused")).contains("Each can be checked as written."))
        // An empty list is refused.
        assertFailsWith<SessionRefusal> { call("propose_requirements", """{"requirements": []}""") }

        // After the person confirms, skips or writes the set, each proposal is refused with a
        // message naming which one.
        runBlocking { requirements.confirm("main", "feature") }
        assertTrue(assertFailsWith<SessionRefusal> { call("propose_requirements", list) }.message!!.contains("has confirmed"))
        runBlocking { requirements.skip("main", "feature") }
        assertTrue(assertFailsWith<SessionRefusal> { call("propose_requirements", list) }.message!!.contains("without requirements"))
        runBlocking { requirements.write("main", "feature", listOf(requirement("R1"))) }
        assertTrue(assertFailsWith<SessionRefusal> { call("propose_requirements", list) }.message!!.contains("has written"))
    }

    @Test
    fun `review targets`() = runBlocking<Unit> {
        // Folder and suggestion are vars read through lambdas, so the test can change them between
        // calls.
        var folder: String? = "/p"
        var suggested: Pair<String, String>? = "s1" to "s2"
        val open = ReviewFocus()
        val targets = ReviewTargets(open, { folder }, { suggested })
        suspend fun of(json: String) = targets.of(Json.mapper.readTree(json))

        // Given values are trimmed, and a blank head falls back to the suggested head s2.
        assertEquals(ReviewTarget("a", "b", "given"), of("""{"base": " a ", "head": "b"}"""))
        assertEquals(ReviewTarget("a", "s2", "given"), of("""{"base": "a", "head": " "}"""))
        // With nothing given, the suggested range is used.
        assertEquals(ReviewTarget("s1", "s2", "suggested"), of("{}"))
        // The first sighting has a blank head; once o1 → o2 is seen open in /p, an empty base
        // counts as none given and the open range wins over the suggestion.
        open.saw("/p", "o1", " ")
        open.saw("/p", "o1", "o2")
        assertEquals("o1 → o2 (open in Code Review)", of("""{"base": ""}""").said)
        // A head alone is refused.
        assertTrue(assertFailsWith<SessionRefusal> { of("""{"head": "b"}""") }.message!!.startsWith("A head was given without a base."))
        // Now only /q has an open range while the folder is /r with no suggestion: a base alone
        // gets HEAD, and nothing at all is refused.
        open.saw("/q", "x", "y")
        folder = "/r"
        suggested = null
        assertEquals(ReviewTarget("a", "HEAD", "given"), of("""{"base": "a"}"""))
        assertTrue(assertFailsWith<SessionRefusal> { of("{}") }.message!!.startsWith("There is nothing to review"))
        // Without an open folder even a full range is refused.
        folder = null
        assertTrue(assertFailsWith<SessionRefusal> { of("""{"base": "a", "head": "b"}""") }.message!!.startsWith("No folder is open"))
    }
}
