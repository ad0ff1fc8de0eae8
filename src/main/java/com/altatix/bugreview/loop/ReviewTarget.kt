package com.altatix.bugreview.loop

/**
 * What a review is a review OF.
 *
 * [base] and [head] are git refs. [how] records where the pair came from, and
 * [said] is the pair as one readable line.
 */
data class ReviewTarget(
    val base: String,
    val head: String,
    val how: String,
) {
    /**
     * A "how" outside the three known kinds is shown as it stands, e.g. "main → dev (manual)".
     */
    val said: String
        get() = "$base → $head (${WORDS[how] ?: how})"

    companion object {
        /** The base and the head came from the reviewer's own words. */
        const val GIVEN = "given"

        /** The pair came from the code-review session open in WTFCode. */
        const val OPEN = "open"

        /** The pair is the change the app suggests. */
        const val SUGGESTED = "suggested"

        /**
         * Only the three kinds above get a readable phrase.
         */
        private val WORDS = mapOf(
            GIVEN to "as asked",
            OPEN to "open in Code Review",
            SUGGESTED to "the change the app suggests",
        )
    }
}
