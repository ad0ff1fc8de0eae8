package com.altatix.chatagent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool of a chat agent. */
interface AiTool {
    /** The name the model calls it by. */
    val name: String

    /** What the person sees while it runs. */
    val title: String

    /** What the model is told it does. */
    val description: String

    /** The schema of its arguments. */
    val parameters: JsonObjectSchema

    /** Runs it on [args]; a [ToolFailure] tells the model what went wrong and how to fix it. */
    suspend fun call(args: JsonNode, context: ToolContext): ToolResult
}

/** The chat a tool is called in. */
class ToolContext

/** A tool call that failed: the [headline] of what went wrong and the [fix] the model can make. */
class ToolFailure(val headline: String, val fix: String) : RuntimeException("$headline: $fix")

/** What a tool answers: [output] for the model, [display] for the person. */
data class ToolResult(val output: String, val display: String)

/** The tools an agent may call. */
class ToolRegistry(val tools: List<AiTool>)
