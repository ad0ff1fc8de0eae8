package com.altatix.bugreview.test

import com.altatix.client.response.AgentEvent
import com.altatix.client.response.AgentItemResponse
import com.altatix.codereview.draft.progress.DraftLog

// Turns test-agent events into activity lines. [started] lets us print each
// command's first line once, [ended] each finished item's line once.
class AgentLog(
    private val log: DraftLog,
    private val said: (String) -> Unit = {},
) {
    // Ids stay in these sets for the life of the log, so a repeated event never prints twice.
    private val started = HashSet<String>()
    private val ended = HashSet<String>()

    // Translate one live test-agent event into a plain activity line.
    fun on(event: AgentEvent) {
        when (event.type) {
            "item" -> event.item?.let(::item)
            "error" ->
                log.add("failed", event.error?.message ?: "The test agent stopped with an error.")
            "approval" -> event.approval?.let { a ->
                val what = a.command ?: a.path ?: a.title
                // Any status besides pending or allowed is reported as denied.
                when (a.status) {
                    "pending" -> log.add("waiting", what, path = a.path, id = a.id)
                    "allowed" -> log.add("info", "Allowed: $what")
                    else -> log.add("info", "Denied: $what")
                }
            }
        }
    }

    // Only kinds we have a line for are logged; errors right away, messages
    // once they have finished.
    private fun item(item: AgentItemResponse) {
        // Anything not running or waiting counts as finished, including an absent status, so such
        // items log as done.
        val done = item.status != "running" && item.status != "waiting"
        when (item.kind) {
            "tool" -> tool(item, done)
            "error" -> if (ended.add(item.id)) {
                log.add("failed", item.text ?: item.title ?: "The test agent hit an error.")
            }
            // A finished message is logged once and handed to [said].
            "message" -> if (done && ended.add(item.id)) {
                // Blank messages are still marked ended, so they are never logged later.
                item.text?.trim()?.takeIf { it.isNotEmpty() }?.let { line ->
                    log.add("say", line)
                    said(line)
                }
            }
            // Other kinds are not logged.
        }
    }

    private fun tool(item: AgentItemResponse, done: Boolean) {
        when (item.category) {
            "search", "list" -> if (done && ended.add(item.id)) {
                log.add("read", item.title ?: item.detail ?: "Looked through the folder")
            }
            "edit" -> if (done && ended.add(item.id)) {
                val changes = item.changes.map { it.path to it.kind }
                    .ifEmpty { listOfNotNull(item.path?.let { it to "update" }) }
                for ((path, kind) in changes) {
                    // Unknown change kinds read as "Changed"; the kind goes in as the id.
                    log.add("file", "${VERB[kind] ?: "Changed"} $path", path = path, id = kind)
                }
            }
            // Plan and todo items are not logged.
            "plan", "todo" -> Unit
            "read" -> if (done && ended.add(item.id)) {
                item.path?.let { log.add("read", "Read $it", path = it, score = item.line) }
            }
            "command" -> {
                // First sight of a command prints what is about to run.
                val cmd = item.command?.takeIf { it.isNotBlank() }
                    ?: if (done) item.title ?: "A command" else null
                if (cmd != null && started.add(item.id)) {
                    log.add(if (TestCommands.isTest(cmd)) "test" else "command", cmd, id = item.id)
                }
                // A command's result line is logged once, and only after it finishes; a blank
                // command seen first while running prints its title later, once done.
                if (!done || !ended.add(item.id)) return
                // With no exit code, a failed status maps to 1 and anything else to 0.
                val code = item.exitCode ?: if (item.status == "failed") 1 else 0
                log.add(
                    "output",
                    (item.output ?: "").trimEnd(),
                    score = item.durationMs?.toInt(),
                    id = code.toString(),
                )
            }
            else -> if (done && ended.add(item.id)) {
                log.add("info", item.title ?: item.tool ?: "A step")
            }
        }
    }

    private companion object {
        val VERB = mapOf("add" to "Wrote", "update" to "Changed", "delete" to "Deleted")
    }
}
