package com.altatix.ai.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool a coding agent calls, such as over MCP. */
interface AgentTool {
    /** The name the agent calls it by. */
    val name: String

    /** What the person sees while it runs. */
    val title: String

    /** What the agent is told it does. */
    val description: String

    /** The schema of its arguments. */
    val parameters: JsonObjectSchema

    /** Whether it only reads or also acts. */
    val effect: ToolEffect

    /** Runs it; a [com.altatix.ai.session.SessionRefusal] says why it would not. */
    suspend fun call(call: ToolCall): ToolResult
}

/** The arguments a tool was called with. */
data class ToolCall(val arguments: JsonNode)

/** Whether a tool only reads or changes something. */
enum class ToolEffect { READ, ACT }

/** What a tool answers the agent. */
data class ToolResult(val text: String) {
    /**
     * Builds the same value as the constructor; a tool that refuses throws SessionRefusal instead
     * of returning a result.
     */
    companion object {
        /** A tool's answer [text]. */
        fun success(text: String) = ToolResult(text)
    }
}
