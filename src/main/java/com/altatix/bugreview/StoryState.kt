package com.altatix.bugreview

import com.altatix.client.response.SneakStory

/**
 * How a story stands for a reviewer, most urgent first: it touches a
 * risk, some of it landed untested, it comes with tests, or it is only
 * something to read.
 */
enum class StoryState(val id: String, val rank: Int) {
    /**
     * Rank 0 sorts first. TESTED and READ share rank 2, so rank alone cannot tell them apart.
     */
    CARE("care", 0),
    UNTESTED("untested", 1),
    TESTED("tested", 2),
    READ("read", 2),
    ;

    companion object {
        fun of(story: SneakStory): StoryState =
            when {
                // Checks run in order, so one risky chapter makes the story CARE even if it is
                // also untested.
                story.chapters.any { chapter -> chapter.tags.any { it.risk } } -> CARE
                story.chapters.any { it.untested } -> UNTESTED
                story.chapters.any { it.tests.isNotEmpty() } -> TESTED
                else -> READ
            }
    }
}
