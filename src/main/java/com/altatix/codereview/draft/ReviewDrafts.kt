package com.altatix.codereview.draft

import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.DraftProgressResponse
import com.altatix.client.response.ReviewDraftResponse
import kotlinx.coroutines.flow.Flow

/** The AI review's drafts, one per range. */
interface ReviewDrafts {
    /** The draft of `base..head` as it stands. */
    suspend fun draft(base: String, head: String): ReviewDraftResponse

    /** The draft's progress on `base..head`, as it changes. */
    fun follow(base: String, head: String): Flow<DraftProgressResponse>

    /** Keeps a test agent's run of `base..head`: how it ended and its log. */
    suspend fun tested(base: String, head: String, state: String, lines: List<DraftLogLine>)
}
