// Stand-in for the AI reviewer that the host program hands in: it drafts nothing, it reads the
// draft from draft.json in the folder it is given and writes a test run's log to tested.json.
package com.altatix.stubs

import com.altatix.client.Json
import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.DraftProgressResponse
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.codereview.draft.ReviewDrafts
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Reads the draft of any range from `draft.json` in [folder]; with no file there is no draft. */
class FileReviewDrafts(private val folder: Path, private val pollMs: Long = 100) : ReviewDrafts {
    override suspend fun draft(base: String, head: String): ReviewDraftResponse {
        val file = folder.resolve("draft.json")
        if (!Files.isRegularFile(file)) {
            return ReviewDraftResponse(
                comments = emptyList(), model = null, provider = null, requirements = emptyList(),
                error = null, activity = null, event = null, postedUrl = null,
            )
        }
        return Json.mapper.readValue(file.toFile(), ReviewDraftResponse::class.java)
    }

    /** The draft's state, read again every [pollMs] until it is ready. */
    override fun follow(base: String, head: String): Flow<DraftProgressResponse> = flow {
        while (true) {
            val state = draft(base, head).state
            emit(DraftProgressResponse(state, state == "ready"))
            if (state == "ready") break
            delay(pollMs)
        }
    }

    /** Writes the run's state and log lines to `tested.json`. */
    override suspend fun tested(base: String, head: String, state: String, lines: List<DraftLogLine>) {
        Files.writeString(
            folder.resolve("tested.json"),
            Json.write(mapOf("base" to base, "head" to head, "state" to state, "lines" to lines)),
        )
    }
}
