package com.altatix.client.request

/**
 * A source to add to a range's requirements. [kind] is file, text, pull or session, and the one
 * field it names ([file], [text], [pull] or [session]) says which.
 */
data class RequirementSourceRequest(
    val base: String,
    val head: String,
    val kind: String,
    val file: String? = null,
    val pull: Int? = null,
    val text: String? = null,
    val session: String? = null,
    val title: String? = null,
)
