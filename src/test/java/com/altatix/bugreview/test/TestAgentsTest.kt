/*
 * Runs TestAgents end to end against file-based stubs. A shell command plays the agent in a
 * temporary project, FileReviewDrafts reads the example draft and records the run in tested.json,
 * and ReviewRequirements keeps requirements for that project. Each test starts a run for a
 * base/head range and then either follows it to a final state or stops it. The tests check the log
 * lines, the text sent to the agent and the results that were stored. The shared scope is
 * cancelled after each test, so no run outlives it.
 */
package com.altatix.bugreview.test

import com.altatix.agent.AgentManager
import com.altatix.bugreview.DefaultBugReview
import com.altatix.bugreview.exampleData
import com.altatix.bugreview.requirement
import com.altatix.bugreview.requirement.ReviewRequirements
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSteerRequest
import com.altatix.client.request.ReviewTestRequest
import com.altatix.client.response.AgentEvent
import com.altatix.client.response.ReviewTestResponse
import com.altatix.stubs.FileChangeAnalysis
import com.altatix.stubs.FileChangeBriefing
import com.altatix.stubs.FileReviewDrafts
import com.altatix.stubs.ShellAgentManager
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class TestAgentsTest {
    private val project = Files.createTempDirectory("project")
    private val data = exampleData()
    /**
     * pollMs = 20 keeps the draft polling short so the tests finish quickly.
     */
    private val drafts = FileReviewDrafts(data, pollMs = 20)
    private val review = DefaultBugReview(FileChangeBriefing(data), FileChangeAnalysis(data), drafts)
    private val requirements = ReviewRequirements(data, { project })
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Only head "feature" resolves here; any other head gets null. pushEveryMs = 10 makes state
     * updates arrive quickly.
     */
    private fun agents(command: String) = TestAgents(
        ShellAgentManager(command, project), drafts, review, { if (it == "feature") "feature" else null },
        { project.toString() }, { null }, scope, pushEveryMs = 10, requirements = requirements,
    )

    /**
     * Returns the first state update for main → feature in the wanted state. The 10-second timeout
     * fails the test instead of hanging if that state never comes.
     */
    private suspend fun TestAgents.until(state: String): ReviewTestResponse =
        withTimeout(10_000) { follow("main", "feature").first { it.state == state } }

    @AfterTest
    fun stopAll() = scope.cancel()

    @Test
    fun `a test agent checks the requirements first, then the review's claims`() = runBlocking<Unit> {
        // Confirming the requirements is what makes the agent check them before the review's
        // claims.
        requirements.write("main", "feature", listOf(requirement("R1"), requirement("R2", kind = "kept")))
        requirements.confirm("main", "feature")
        // The agent keeps each message it is sent and answers with R1's result.
        val agents = agents("cat >> sent.txt; echo; printf '```requirement-results\\n[{\"id\": \"r1\", \"result\": \"failed\", \"detail\": \"not locked\"}]\\n```\\n'")

        // start returns at once in "starting"; claude is the provider when the request names none.
        val started = agents.start(ReviewTestRequest("main", "feature"))
        assertEquals("starting" to "claude", started.state to started.provider)
        val ended = agents.until("ended")

        // "Kept the runs" appears twice because the shell agent gives the same results block in
        // reply to both messages: the requirements and the claims.
        assertEquals(
            listOf(
                "info Checked out feature", "info The test agent verifies the 2 requirements first",
                "start Test agent started: claude, testing the change from `main` to `feature`",
                "info Kept the runs of 1 requirement: 1 failed", "info Kept the runs of 1 requirement: 1 failed",
                "done The test agent finished.",
            ),
            ended.lines.map { "${it.type} ${it.text}" },
        )
        // current must give the same log that following the run ended with.
        assertEquals(ended.lines, agents.current("main", "feature").lines)
        // "cat >>" appends every message the agent receives, so sent.txt holds both prompts in
        // order.
        val sent = Files.readString(project.resolve("sent.txt"))
        assertTrue("I checked out `feature`, so the files on disk are that change." in sent)
        assertTrue("R2 (kept): Lockout\n  When: A user fails to log in 5 times\n  Must stay: The sixth try is checked\n  Check:" in sent)
        assertTrue("The review of the change from `main` to `feature` has finished. Here are its claims, numbered 1 to 8." in sent)
        assertTrue("  1. Comment (blocker) at src/auth/Accounts.kt:12: Lock never resets." in sent)
        // The reply's lowercase "r1" is matched to R1, and its result and detail are stored as
        // that requirement's run.
        assertEquals(listOf("R1 failed not locked"), requirements.of("main", "feature").runs.map { "${it.id} ${it.result} ${it.detail}" })
        // The final state is saved through FileReviewDrafts.tested.
        assertTrue(Files.readString(data.resolve("tested.json")).contains("\"state\":\"ended\""))
    }

    @Test
    fun `a stopped run keeps its log, and a failed one says why`() = runBlocking<Unit> {
        // "sleep 1" keeps the send busy, so the stop lands while the run is still in progress.
        val slow = agents("sleep 1")
        assertEquals("starting", slow.start(ReviewTestRequest("main", "other", provider = "codex")).state)
        val stopped = slow.stop("main", "other")
        assertEquals("ended" to "Stopped.", stopped.state to stopped.lines.last().text)
        // Stopping a range that never started gives "none" rather than an error.
        assertEquals("none", slow.stop("main", "unknown").state)

        // A send that does not heed cancellation: the stop waits for it, then stops the session it opened.
        val sending = CompletableDeferred<Unit>()
        val stoppedSessions = mutableListOf<String>()
        // Thread.sleep blocks without suspending, so cancelling cannot cut the send short. The
        // stop must wait for it and then stop the session "s1" that it returns.
        val deaf = object : AgentManager {
            override suspend fun send(request: AgentSendRequest, prefix: String): Pair<String, String> {
                sending.complete(Unit)
                Thread.sleep(300)
                return "s1" to "hi"
            }
            override suspend fun stop(sessionId: String) { stoppedSessions += sessionId }
            override suspend fun steer(request: AgentSteerRequest) {}
            override fun follow(turn: String, after: Int?) = emptyFlow<Pair<Int, AgentEvent>>()
        }
        val waiting = TestAgents(deaf, drafts, review, { null }, { project.toString() }, { null }, scope)
        waiting.start(ReviewTestRequest("main", "other"))
        // Waiting here makes sure the stop comes while send is still blocked.
        sending.await()
        assertEquals("Stopped.", waiting.stop("main", "other").lines.last().text)
        assertEquals(listOf("s1") to "ended", stoppedSessions to waiting.current("main", "other").state)

        // Without sneak.json, FileChangeBriefing cannot read the story map, so the run fails. The
        // error is expected to name that file.
        Files.delete(data.resolve("sneak.json"))
        val failing = agents("echo hi")
        failing.start(ReviewTestRequest("main", "feature"))
        val failed = failing.until("failed")
        assertTrue(failed.error!!.contains("sneak.json"), failed.error)
        assertEquals("failed", failed.lines.last().type)
    }
}
