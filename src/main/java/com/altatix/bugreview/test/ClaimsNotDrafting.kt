package com.altatix.bugreview.test

import com.altatix.client.response.DraftProgressResponse

/**
 * Whether the test agent's progress has left the drafting state.
 */
private class ClaimsNotDrafting {
    /**
     * Any state other than "drafting" counts as left, including ones this check does not name.
     */
    suspend operator fun invoke(progress: DraftProgressResponse): Boolean =
        progress.state != "drafting"
}
