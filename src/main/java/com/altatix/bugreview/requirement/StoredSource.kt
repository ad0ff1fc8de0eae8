/*
 * Describes one stored source as a data class whose fields all have defaults, with companion
 * constants giving string values for its kind.
 */
package com.altatix.bugreview.requirement

data class StoredSource(
    val id: String = "",
    val kind: String = "",
    val title: String = "",
    val file: String? = null,
    val ref: String? = null,
    val text: String? = null,
    val addedAt: Long = 0,
) {
    companion object {
        const val FILE = "file"
        const val TEXT = "text"
        const val PULL = "pull"
        const val SESSION = "session"
    }
}
