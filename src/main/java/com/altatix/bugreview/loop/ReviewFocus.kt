package com.altatix.bugreview.loop

import java.util.concurrent.ConcurrentHashMap

/**
 * The range of a project the person has open in Code Review, kept per folder.
 */
public class ReviewFocus {
    /**
     * Concurrent map, so saw and of can be called from different threads without further locking.
     */
    private val open: ConcurrentHashMap<String, ReviewTarget> = ConcurrentHashMap()

    /** Records the range open for [folder]; a blank base or head is ignored. */
    public fun saw(
        folder: String,
        base: String,
        head: String,
    ) {
        // A blank end would leave a range that cannot be read again, so the range already recorded
        // for the folder is kept.
        if (base.isBlank() || head.isBlank()) return
        // The later call for a folder replaces the earlier range.
        open[folder] = ReviewTarget(base, head, ReviewTarget.OPEN)
    }

    /** The range open for [folder], or null if none has been seen. */
    public fun of(folder: String): ReviewTarget? = open[folder]
}
