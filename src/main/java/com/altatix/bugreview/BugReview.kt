/*
 * Declares a suspending lookup that returns a review canvas for a base and head pair, or null when
 * there is none.
 */
package com.altatix.bugreview

import com.altatix.client.response.ReviewCanvasResponse

interface BugReview {
    suspend fun canvas(base: String, head: String): ReviewCanvasResponse?
}
