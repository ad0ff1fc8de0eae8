package com.altatix.client.response

/** The review canvas of `base..head`: its stories, comments, checks, draft, files and next steps. */
data class ReviewCanvasResponse(
    val base: String,
    val head: String,
    val ready: Boolean,
    val stats: CanvasStats,
    val areas: List<String>,
    val stories: List<CanvasStory>,
    val comments: List<CanvasComment>,
    val checks: CanvasAnalysis,
    val draft: CanvasDraft,
    val map: List<CanvasFile>,
    val next: List<CanvasAction>,
    val requirements: ReviewRequirementsResponse? = null,
)

/** The canvas's counts. */
data class CanvasStats(
    val files: Int,
    val added: Int,
    val removed: Int,
    val changes: Int,
    val risks: Int,
    val untested: Int,
    val comments: Int,
    val minutes: Int,
)

/** A story of the change as the canvas shows it; [state] is a [com.altatix.bugreview.StoryState] id. */
data class CanvasStory(
    val id: String,
    val title: String,
    val state: String,
    val changes: List<CanvasChange>,
    val links: List<CanvasLink>,
    val incoming: List<CanvasLink>,
    val checks: List<String>,
    val steps: List<String>,
)

/** One change of a story, with the comments placed on it. */
data class CanvasChange(
    val number: Int,
    val title: String,
    val area: String,
    val why: String,
    val tags: List<SneakTag>,
    val untested: Boolean,
    val hunks: List<CanvasHunk>,
    val tests: List<SneakFile>,
    val comments: List<CanvasComment>,
    val cases: List<SneakCase>,
    val caption: String?,
    val captionPending: Long?,
    val caseId: String?,
    val diagrams: List<String>,
)

/** A changed symbol, or a whole file when [name] is null. */
data class CanvasHunk(
    val file: String,
    val baseFile: String? = null,
    val base: LineRange? = null,
    val head: LineRange? = null,
    val name: String? = null,
    val status: String,
    val what: String = "",
)

/** Lines [start] to [end] of a file, both included. */
data class LineRange(val start: Int, val end: Int)

/** Another story this one leads to or comes from, through [names]. */
data class CanvasLink(val id: String, val title: String, val names: List<String>)

/** A changed file outside the stories: skimmed, or [skipped]. */
data class CanvasFile(
    val path: String,
    val status: String,
    val added: Int,
    val removed: Int,
    val area: String,
    val why: String,
    val skipped: Boolean,
)

/** What the analyzers did on the range. */
data class CanvasAnalysis(
    val ran: List<String>,
    val failed: List<String>,
    val notes: List<String>,
    val findings: Int,
    val verdicts: Int,
    val suppressed: Int,
    val analysedFiles: Int,
    val ms: Long,
    val advisorModel: String?,
    val advisorNotes: List<String>,
    val error: String?,
)

/** Where the review's draft stands and how many comments it holds. */
data class CanvasDraft(
    val state: String,
    val findings: Int,
    val model: String?,
    val provider: String?,
)

/** A next step the canvas offers; [kind] is one of [com.altatix.bugreview.NextActions]' ids. */
data class CanvasAction(
    val kind: String,
    val text: String,
    val count: Int = 0,
    val ask: String? = null,
    val runs: List<String> = emptyList(),
)
