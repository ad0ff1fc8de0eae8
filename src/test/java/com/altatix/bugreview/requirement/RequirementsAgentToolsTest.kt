/*
 * Exercises the tools the requirements agent gets, over a copy of all three example files and a
 * review built from file-based readers of them. Reading sources needs an open range, so the first
 * test checks the failure, opens main → feature, and then reads, pages a long source, reads the
 * change, shows requirements and offers choices. A failing call throws ToolFailure with a
 * headline. Each result holds output for the agent and display text for the person.
 */
package com.altatix.bugreview.requirement

import com.altatix.bugreview.DefaultBugReview
import com.altatix.bugreview.exampleData
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.client.Json
import com.altatix.client.request.RequirementSourceRequest
import com.altatix.stubs.FileChangeAnalysis
import com.altatix.stubs.FileChangeBriefing
import com.altatix.stubs.FileReviewDrafts
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class RequirementsAgentToolsTest {
    private val project = Files.createTempDirectory("project")
    private val data = exampleData()
    private val requirements = ReviewRequirements(data, { project })
    private val review = DefaultBugReview(FileChangeBriefing(data), FileChangeAnalysis(data), FileReviewDrafts(data))
    /**
     * The canvas of the asked range comes from the review, and !! fails the call if there is none.
     */
    private val tools = ReviewRequirementsAgent(requirements, { b, h -> review.canvas(b, h)!! })
        .tools.tools.associateBy { it.name }

    private fun call(name: String, json: String = "{}"): ToolResult = runBlocking {
        tools.getValue(name).call(Json.mapper.readTree(json), ToolContext())
    }

    @Test
    fun `the requirements agent's tools`() = runBlocking<Unit> {
        // No range is open yet, so reading sources fails with the tool's NO_RANGE headline.
        assertEquals(ReadRequirementSourcesTool.NO_RANGE, assertFailsWith<ToolFailure> { call("read_requirement_sources") }.headline)
        requirements.open("main", "feature")
        assertTrue(call("read_requirement_sources").output.startsWith("No source was added for main → feature."))

        // Each paragraph is 4,999 characters, and five of them joined by blank lines come back as
        // 3 pages, the first holding two.
        val paragraph = "word ".repeat(1_000).trim()
        val long = List(5) { paragraph }.joinToString("\n\n")
        val id = requirements.addSource(RequirementSourceRequest("main", "feature", "text", null, null, long, null, "Spec"))
            .sources.single().id
        assertEquals("- $id · text · Spec", call("read_requirement_sources").output.lines()[1])
        val first = call("read_requirement_sources", """{"source": "$id"}""")
        assertEquals("Spec, page 1 of 3", first.display)
        assertTrue(first.output.endsWith("This is page 1 of 3: read page 2 with page=2."))
        assertTrue("```requirement-source\n$paragraph\n\n$paragraph\n```" in first.output)
        // A page past the end gives the last page.
        assertTrue(call("read_requirement_sources", """{"source": "$id", "page": 9}""").output.endsWith("This is the last page, 3 of 3."))
        assertEquals("There is no source `x`.", assertFailsWith<ToolFailure> { call("read_requirement_sources", """{"source": "x"}""") }.headline)

        // The example change reads as 2 stories and 6 files, with files that run nothing listed
        // apart.
        val change = call("read_review_change")
        assertEquals("2 stories, 6 files", change.display)
        assertTrue("1. Accounts lock after failed logins\n  1.1 Count failed logins (auth): Stop password guessing.\n    - Login.attempt in src/auth/Login.kt:20-61, modified: counts failures and locks at five" in change.output)
        assertTrue("    - whole file in src/auth/Accounts.kt, modified\n    tests changed with it: test/auth/LoginTest.kt" in change.output)
        assertTrue("Also changed, nothing that runs: docs/auth.md, gradle/libs.versions.toml\n```" in change.output)

        // The second requirement has a blank title and a vague after; both are kept as R1 and R2
        // in order, the quote survives, and the issues are reported back.
        val shown = call(
            "show_review_requirements",
            """{"requirements": [{"title": "Lockout", "kind": "new", "when": "Five failed logins", "after": "The sixth is refused", "check": "Run LoginTest and see it pass", "quote": "Lock after five"}, {"title": "", "when": "x", "before": "y", "after": "It works", "check": "Run it"}]}""",
        )
        assertTrue(shown.output.startsWith("Showed 2 requirements to the person. These can't be checked as written yet:\n- R2 title:"))
        assertEquals(listOf("R1" to "Lock after five", "R2" to null), requirements.of("main", "feature").requirements.map { it.id to it.quote })
        // A requirements argument that is not a list fails.
        assertFailsWith<ToolFailure> { call("show_review_requirements", """{"requirements": "all"}""") }

        val choices = call("show_choices", """{"question": "Which is right?", "answers": ["The code", "The spec"]}""")
        assertEquals("Which is right?\n1. The code\n2. The spec", choices.display)
        // A single answer is refused.
        assertFailsWith<ToolFailure> { call("show_choices", """{"question": "Which?", "answers": ["One"]}""") }
    }

    @Test
    fun `pages split at blank lines`() {
        // Empty text is still one empty page, and a line of only spaces counts as blank and comes
        // back empty.
        assertEquals(listOf(""), ReadRequirementSourcesTool.pages(""))
        assertEquals(listOf("a\n\nb"), ReadRequirementSourcesTool.pages("a\n  \nb"))
        val big = "x".repeat(13_000)
        val small = "y".repeat(5_000)
        // The 13,000-character paragraph stands alone, and the last two 5,000-character ones share
        // a page of 5,000 + 2 + 5,000 = 10,002.
        val pages = ReadRequirementSourcesTool.pages("$small\n\n$big\n\n$small\n\n$small")
        assertEquals(listOf(5_000, 13_000, 10_002), pages.map { it.length })
    }
}
