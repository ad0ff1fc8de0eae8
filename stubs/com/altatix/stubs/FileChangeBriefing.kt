// Stand-in for the story-map engine that the host program hands in: it does not read the change,
// it reads the story map it would give from sneak.json in the folder it is given.
package com.altatix.stubs

import com.altatix.client.Json
import com.altatix.client.response.SneakResponse
import com.altatix.codereview.briefing.ChangeBriefing
import java.nio.file.Path

/** Reads the story map of any range from `sneak.json` in [folder]. */
class FileChangeBriefing(private val folder: Path) : ChangeBriefing {
    override suspend fun sneak(base: String, head: String): SneakResponse =
        Json.mapper.readValue(folder.resolve("sneak.json").toFile(), SneakResponse::class.java)
}
