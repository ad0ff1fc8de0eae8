package com.altatix.chatagent

/** A chat agent: its tools, its instructions and how many tool rounds one turn may take. */
interface Agent {
    /** The agent's id. */
    val id: String

    /** The tools it may call. */
    val tools: ToolRegistry

    /** Its system prompt. */
    val instructions: String

    /** The most tool rounds in one turn. */
    val rounds: Int
}
