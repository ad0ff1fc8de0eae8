package com.altatix.mcp

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** The agent that called a tool over MCP, carried in the coroutine context of the call. */
class McpCaller(val name: String) : AbstractCoroutineContextElement(Key) {
    /** The context key of [McpCaller]. */
    companion object Key : CoroutineContext.Key<McpCaller>
}
