package com.altatix.ai.session

/** A tool's refusal; the agent is told [message]. */
class SessionRefusal(message: String) : RuntimeException(message)
