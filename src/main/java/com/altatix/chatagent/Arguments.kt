package com.altatix.chatagent

import tools.jackson.databind.JsonNode

/** The field [name] of [node] as text; null when it is missing or null. */
fun string(node: JsonNode, name: String): String? = node.get(name)?.takeUnless { it.isNull }?.asString()

/** The field [name] as text; null when it is missing or null. */
@JvmName("stringOf")
fun JsonNode.string(name: String): String? = string(this, name)

/** The field [name] of [node] as a whole number; null when it is missing or not a number. */
fun int(node: JsonNode, name: String): Int? = node.get(name)?.takeIf { it.isNumber }?.asInt()
