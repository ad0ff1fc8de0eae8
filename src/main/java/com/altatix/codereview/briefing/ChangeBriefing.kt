package com.altatix.codereview.briefing

import com.altatix.client.response.SneakResponse

/** Tells a change as a story map. */
interface ChangeBriefing {
    /** The story map of `base..head`. */
    suspend fun sneak(base: String, head: String): SneakResponse
}
