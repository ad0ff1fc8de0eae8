package com.altatix.bugreview.test

import kotlinx.coroutines.CoroutineScope

/**
 * The claims the test agent goes on, read once the review is done.
 */
internal class ReviewClaimsSource(private val agents: TestAgents, private val run: TestRun) {
    /**
     * Null means the review made no claim a test could show.
     */
    suspend operator fun invoke(scope: CoroutineScope): String? =
        agents.claimsOnceReviewed(run)
}
