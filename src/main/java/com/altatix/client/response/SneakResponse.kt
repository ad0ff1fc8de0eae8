package com.altatix.client.response

/** The story map of `base..head`: what changed, told as stories of numbered chapters. */
data class SneakResponse(
    val base: String,
    val head: String,
    val stories: List<SneakStory>,
    val casesReady: Boolean,
    val files: Int,
    val added: Int,
    val removed: Int,
    val minutes: Int,
    val areas: List<String>,
    val links: List<SneakLink>,
    val skim: List<SneakFile>,
    val skip: List<SneakFile>,
    val testing: SneakTesting,
)

/** One story and the hand-checks it owes. */
data class SneakStory(
    val id: String,
    val title: String,
    val chapters: List<SneakChapter>,
    val checks: SneakChecks,
)

/** What to try on a story: cases, commands and steps. */
data class SneakChecks(
    val cases: List<SneakCase>,
    val commands: List<String>,
    val steps: List<String>,
)

/** One change of a story. */
data class SneakChapter(
    val number: Int,
    val title: String,
    val area: String,
    val why: String,
    val tags: List<SneakTag>,
    val untested: Boolean,
    val symbols: List<SneakSymbol>,
    val files: List<SneakFile>,
    val tests: List<SneakFile>,
    val caption: String?,
    val captionAt: Long?,
    val caseId: String?,
    val diagrams: List<String>,
)

/** A changed symbol; [base] and [head] are its lines on each side, null where it is absent. */
data class SneakSymbol(
    val file: String,
    val baseFile: String?,
    val base: LineRange?,
    val head: LineRange?,
    val name: String,
    val status: String,
    val what: String,
)

/** A changed file. */
data class SneakFile(
    val path: String,
    val status: String,
    val added: Int,
    val removed: Int,
    val area: String,
    val why: String,
)

/** A case to try on a chapter, at the place it starts. */
data class SneakCase(
    val chapter: Int,
    val function: String,
    val title: String,
    val text: String,
    val at: SneakPlace?,
)

/** A file and its line. */
data class SneakPlace(val file: String, val startLine: Int)

/** A label on a chapter; a [risk] one needs care. */
data class SneakTag(val label: String, val why: String, val risk: Boolean)

/** Story [from] leads to story [to] through [names]. */
data class SneakLink(val from: String, val to: String, val names: List<String>)

/** The test files changed with the range and the commands that run them. */
data class SneakTesting(val tests: Int, val commands: List<String>)
