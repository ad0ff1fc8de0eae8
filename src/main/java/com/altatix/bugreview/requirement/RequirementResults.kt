package com.altatix.bugreview.requirement

import com.altatix.client.Json
import com.altatix.client.response.RequirementRunResponse
import tools.jackson.core.JacksonException

/**
 * A requirement session's results, read out of its transcript: every fenced [TAG] block holds a
 * JSON array of reported outcomes, and this rebuilds [RequirementRunResponse] cards from them.
 */
object RequirementResults {
    /** The results block's fence tag. */
    const val TAG = "requirement-results"

    /**
     * Defaults let Jackson read an entry that leaves out a field; an entry with no id is dropped
     * below.
     */
    data class Reported(
        val id: String = "",
        val result: String = "",
        val command: String? = null,
        val detail: String = "",
    )

    /** The result cards reported by every results block in [text], one per requirement, last wins. */
    fun of(text: String): List<RequirementRunResponse> {
        /**
         * Keyed by the normalized id so a later block replaces an earlier card, while the
         * first-seen order is kept.
         */
        val byId = LinkedHashMap<String, RequirementRunResponse>()
        var cursor = 0
        while (true) {
            val open = text.indexOf("```$TAG", cursor)
            if (open < 0) break
            // The JSON starts on the line after the fence tag; an opening fence with no newline
            // after it ends the scan.
            val start = text.indexOf('\n', open).takeIf { it >= 0 } ?: break
            val end = text.indexOf("```", start).takeIf { it >= 0 } ?: break
            // Moving past the closing fence before parsing means a block that fails to parse is
            // still skipped, not read again.
            cursor = end + 3
            val reported = try {
                Json.mapper.readValue(text.substring(start + 1, end), Array<Reported>::class.java)
            } catch (_: JacksonException) {
                continue
            }
            for (item in reported) {
                val id = item.id.trim().uppercase()
                // "Not Met" and "not-met" both become "not_met".
                val result = item.result.trim().lowercase().replace(' ', '_').replace('-', '_')
                if (id.isEmpty()) continue
                byId[id] = RequirementRunResponse(
                    id = id,
                    result = result,
                    detail = item.detail.trim(),
                    command = item.command?.trim()?.takeIf { it.isNotEmpty() }
                )
            }
        }
        return byId.values.toList()
    }
}
