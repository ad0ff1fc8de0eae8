package com.altatix.notification

/** The notification centre. */
interface Notifier {
    /** Shows [work] as begun; the handle says when it is done. */
    fun begin(work: Work): Handle

    /** A notice that is under way. */
    interface Handle {
        /** Marks it done, saying [text]. */
        fun done(text: String)
    }
}

/**
 * A notice: [key] names it, so a new one with the same key takes the old one's place; [link]
 * opens what it is about, and a [clearable] one can be put away.
 */
data class Work(
    val key: String,
    val title: String,
    val folder: String,
    val link: Link,
    val clearable: Boolean,
)

/** A place in the app a notice opens: a [view] on `base..head`. */
data class Link(val view: String, val base: String, val head: String) {
    /**
     * The only link built here; review("main", "feature") opens Code Review of main..feature.
     */
    companion object {
        /** Code Review of `base..head`. */
        fun review(base: String, head: String) = Link("review", base, head)
    }
}
