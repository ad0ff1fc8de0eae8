/*
 * Checks that AgentLog turns a stream of agent events into DraftLog lines and passes only finished
 * messages to its callback, and that TestCommands.isTest tells test runs from other shell
 * commands. The item helper builds an "item" event with defaults, so each case sets only the
 * fields it changes. Several events are repeated to check that each one is logged once.
 */
package com.altatix.bugreview.test

import com.altatix.client.response.AgentApproval
import com.altatix.client.response.AgentChange
import com.altatix.client.response.AgentError
import com.altatix.client.response.AgentEvent
import com.altatix.client.response.AgentItemResponse
import com.altatix.codereview.draft.progress.DraftLog
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AgentLogTest {
    /**
     * The title is always "Title <id>", the line is 7 and the duration 1200. The assertions look
     * for these fixed values to see which field each log line took.
     */
    private fun item(
        id: String,
        kind: String = "tool",
        status: String? = "completed",
        category: String? = null,
        text: String? = null,
        command: String? = null,
        changes: List<AgentChange> = emptyList(),
        path: String? = null,
        exitCode: Int? = null,
        output: String? = null,
    ) = AgentEvent(
        "item",
        AgentItemResponse(id, kind, status, text, "Title $id", category, null, changes, path, 7, command, exitCode, output, 1200, null),
        null, null,
    )

    @Test
    fun `events become log lines, each once`() {
        val log = DraftLog()
        val said = mutableListOf<String>()
        val agent = AgentLog(log) { said += it }
        // c1 and m1 are sent twice in the same state, which checks that a repeat adds no line. The
        // running m1 "Half" is expected to log nothing, and so are p1 (plan) and w1 (reasoning).
        val events = listOf(
            item("c1", status = "running", category = "command", command = "./gradlew test"),
            item("c1", status = "running", category = "command", command = "./gradlew test"),
            item("c1", status = "failed", category = "command", command = "./gradlew test", output = "2 failed\n"),
            item("c1", status = "failed", category = "command", command = "./gradlew test", output = "2 failed\n"),
            item("c2", category = "command", command = "ls", exitCode = 0),
            item("e1", category = "edit", changes = listOf(AgentChange("LoginTest.kt", "add"), AgentChange("Old.kt", "rename"))),
            item("e2", category = "edit", path = "A.kt"),
            item("r1", category = "read", path = "Login.kt"),
            item("s1", category = "search"),
            item("p1", category = "plan"),
            item("m1", kind = "message", status = "running", text = "Half"),
            item("m1", kind = "message", text = " Done: 2 failed. "),
            item("m1", kind = "message", text = " Done: 2 failed. "),
            item("x1", kind = "error", text = "Out of tokens"),
            item("w1", kind = "reasoning"),
            AgentEvent("approval", null, null, AgentApproval("a1", "rm -rf build", null, "Run", "pending")),
            AgentEvent("approval", null, null, AgentApproval("a1", null, "A.kt", "Edit", "allowed")),
            AgentEvent("approval", null, null, AgentApproval("a2", null, null, "Fetch", "rejected")),
            AgentEvent("error", null, AgentError(null), null),
        )
        events.forEach(agent::on)

        // "add" maps to "Wrote" and "rename" to "Changed". e2 has only a path, so it logs "Changed
        // A.kt update". The search s1 logs as a read with its title. The message and the error
        // text are trimmed. A pending approval is "waiting" with its command and id. The allowed
        // approval names its path and the rejected one its title. An error event without a message
        // gets a fixed sentence.
        assertEquals(
            listOf(
                "test ./gradlew test c1", "output 2 failed 1", "command ls c2", "output  0",
                "file Wrote LoginTest.kt add", "file Changed Old.kt rename", "file Changed A.kt update",
                "read Read Login.kt null", "read Title s1 null", "say Done: 2 failed. null", "failed Out of tokens null",
                "waiting rm -rf build a1", "info Allowed: A.kt null", "info Denied: Fetch null",
                "failed The test agent stopped with an error. null",
            ),
            log.all().map { "${it.type} ${it.text} ${it.id}" },
        )
        assertEquals(listOf(7, 1200), listOf(log.all()[7].score, log.all()[1].score))
        // The callback gets the finished m1 once and trimmed, even though it arrives twice.
        assertEquals(listOf("Done: 2 failed."), said)
    }

    @Test
    fun `test commands`() {
        // Compound commands such as "cd app && npm run test:unit" must still count as test runs.
        for (command in listOf("./gradlew test", "mvn -q verify", "cd app && npm run test:unit", "pytest -x", "go test ./...", "python -m unittest", "bundle exec rake spec")) {
            assertTrue(TestCommands.isTest(command), command)
        }
        // "echo testing" and "cat pytest.ini" contain test words but run no tests. The empty
        // command must also be false.
        for (command in listOf("", "gradle build", "echo testing", "git status", "npm install", "cat pytest.ini")) {
            assertFalse(TestCommands.isTest(command), command)
        }
    }
}
