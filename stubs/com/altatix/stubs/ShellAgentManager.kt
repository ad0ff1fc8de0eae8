// Stand-in for the coding agents that the host program hands in: each message runs a shell
// command (the "agent") in the project folder, the message on its standard input, and its standard
// output is the reply.
package com.altatix.stubs

import com.altatix.agent.AgentManager
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSteerRequest
import com.altatix.client.response.AgentEvent
import com.altatix.client.response.AgentItemResponse
import java.io.IOException
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runInterruptible

/** Runs `bash -c` [command] in [folder] once per message. */
class ShellAgentManager(private val command: String, private val folder: Path) : AgentManager {
    private val running = ConcurrentHashMap<String, Process>()
    private val replies = ConcurrentHashMap<String, String>()

    override suspend fun send(request: AgentSendRequest, prefix: String): Pair<String, String> {
        val session = request.sessionId ?: "$prefix-${UUID.randomUUID()}"
        val process = ProcessBuilder("bash", "-c", command).directory(folder.toFile()).start()
        running[session] = process
        try {
            val reply = runInterruptible(Dispatchers.IO) {
                // A command that does not read its input closes the pipe early; its output is still the reply.
                try {
                    process.outputStream.use { it.write(request.text.toByteArray()) }
                } catch (_: IOException) {
                }
                val out = process.inputStream.readAllBytes().decodeToString()
                process.waitFor()
                out
            }
            replies[session] = reply
            return session to reply
        } finally {
            process.destroy()
            running.remove(session, process)
        }
    }

    override suspend fun stop(sessionId: String) {
        running.remove(sessionId)?.destroy()
    }

    override suspend fun steer(request: AgentSteerRequest) {
        send(AgentSendRequest(request.sessionId, null, request.text))
    }

    /** The last reply of the session [turn] names, as one finished message. */
    override fun follow(turn: String, after: Int?): Flow<Pair<Int, AgentEvent>> {
        val reply = replies[turn] ?: return flowOf()
        val item = AgentItemResponse(
            id = turn, kind = "message", status = "completed", text = reply, title = null, category = null,
            detail = null, changes = emptyList(), path = null, line = null, command = null, exitCode = null,
            output = null, durationMs = null, tool = null,
        )
        return flowOf(1 to AgentEvent("item", item, null, null))
    }
}
