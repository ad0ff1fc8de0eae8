/*
 * Builds the review canvas response from the sneak result, the optional static-analysis result and
 * the optional draft. Comments from analysis and draft are merged, placed once onto chapter
 * numbers, and then shared by every story as it is turned into canvas changes. Stories are sorted
 * by their state's rank before they are converted. Comments that land on no change go to the
 * canvas's top-level comments and also feed the confirm brief, which, with the check and draft
 * summaries, decides the next actions. The object keeps no state, so compose can be called any
 * number of times.
 */
package com.altatix.bugreview

import com.altatix.bugreview.requirement.ReviewRequirements
import com.altatix.client.response.CanvasAnalysis
import com.altatix.client.response.CanvasChange
import com.altatix.client.response.CanvasDraft
import com.altatix.client.response.CanvasFile
import com.altatix.client.response.CanvasHunk
import com.altatix.client.response.CanvasLink
import com.altatix.client.response.CanvasStats
import com.altatix.client.response.CanvasStory
import com.altatix.client.response.ReviewCanvasResponse
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.client.response.ReviewRequirementsResponse
import com.altatix.client.response.SneakCase
import com.altatix.client.response.SneakChapter
import com.altatix.client.response.SneakFile
import com.altatix.client.response.SneakResponse
import com.altatix.client.response.SneakStory
import com.altatix.client.response.StaticAnalysisResponse

/**
 * Assembles the review canvas from sneak's story map, with the static-analysis and draft
 * comments placed onto its changes.
 */
object CanvasComposer {

    /**
     * A missing analysis or draft gives empty lists, zeros or null instead of failing, and
     * analysisError is passed through unchanged.
     */
    fun compose(
        sneak: SneakResponse,
        analysis: StaticAnalysisResponse?,
        analysisError: String?,
        draft: ReviewDraftResponse?,
        requirements: ReviewRequirementsResponse? = null,
    ): ReviewCanvasResponse {
        // Comments are counted by origin: "analysis" marks static-analysis findings, and every
        // other origin counts as a draft finding.
        val comments = ReviewComments.of(analysis, draft)
        val placed = CommentPlacement.place(sneak.stories, comments)
        // Maps story id to title so link ends can be named; a link whose other end is not a story
        // in this response is dropped.
        val byId = sneak.stories.associate { it.id to it.title }

        // sortedBy is stable, so stories with equal rank keep sneak's order.
        val stories = sneak.stories
            .map { it to StoryState.of(it) }
            .sortedBy { it.second.rank }
            .map { (story, state) -> story(story, state, placed, sneak, byId) }

        // Flattens the chapters of all stories, so the stats count across stories: stories with 3
        // and 2 chapters give changes = 5.
        val chapters = sneak.stories.flatMap { it.chapters }
        // Verdicts counts only analysis comments that carry a verdict, so it is never larger than
        // findings.
        val checks = CanvasAnalysis(
            ran = analysis?.ran ?: emptyList(),
            failed = analysis?.failed ?: emptyList(),
            notes = analysis?.notes ?: emptyList(),
            findings = comments.count { it.origin == ReviewComments.ANALYSIS },
            verdicts = comments.count { it.origin == ReviewComments.ANALYSIS && it.verdict != null },
            suppressed = analysis?.muted ?: 0,
            analysedFiles = analysis?.files ?: 0,
            ms = analysis?.millis ?: 0,
            advisorModel = analysis?.triageModel,
            advisorNotes = analysis?.triageNotes ?: emptyList(),
            error = analysisError,
        )
        // With no draft, the state is the literal "none" and the model and provider are null.
        val drafted = CanvasDraft(
            state = draft?.state ?: "none",
            findings = comments.count { it.origin != ReviewComments.ANALYSIS },
            model = draft?.model,
            provider = draft?.provider,
        )
        // Only confirmed requirements feed the brief.
        val confirmed = if (requirements?.state == ReviewRequirements.CONFIRMED) requirements.requirements else emptyList()
        // Comments not anchored to any change.
        val pathFirst = placed.elsewhere
        // Takes the stories after sorting, so the brief sees them in rank order.
        val brief = ConfirmBrief.of(
            sneak.base, sneak.head, stories, pathFirst,
            confirmed,
            draft?.requirements ?: emptyList(),
        )
        // The map lists skim files first and skip files after them, each flagged by skipped.
        return ReviewCanvasResponse(
            base = sneak.base,
            head = sneak.head,
            ready = sneak.casesReady,
            stats = CanvasStats(
                files = sneak.files,
                added = sneak.added,
                removed = sneak.removed,
                changes = chapters.size,
                risks = chapters.count { it.tags.any { tag -> tag.risk } },
                untested = chapters.count { it.untested },
                comments = comments.size,
                minutes = sneak.minutes,
            ),
            areas = sneak.areas,
            stories = stories,
            comments = pathFirst,
            checks = checks,
            draft = drafted,
            map = sneak.skim.map { file(it, skipped = false) } + sneak.skip.map { file(it, skipped = true) },
            next = NextActions.of(
                brief,
                checks,
                drafted,
                sneak.testing, chapters.size, sneak.files, sneak.head == "WORKTREE",
            ),
            requirements = requirements,
        )
    }

    private fun story(
        story: SneakStory,
        state: StoryState,
        placed: PlacedComments,
        sneak: SneakResponse,
        byId: Map<String, String>,
    ): CanvasStory {
        // Groups the story's cases by chapter number; a chapter with no cases gets an empty list
        // below.
        val byNumber = story.checks.cases.groupBy { it.chapter }
        return CanvasStory(
            id = story.id,
            title = story.title,
            state = state.id,
            changes = story.chapters.map { change(it, placed, byNumber[it.number] ?: emptyList()) },
            links = sneak.links.filter { it.from == story.id }.mapNotNull { link ->
                byId[link.to]?.let { CanvasLink(link.to, it, link.names) }
            },
            incoming = sneak.links.filter { it.to == story.id }.mapNotNull { link ->
                byId[link.from]?.let { CanvasLink(link.from, it, link.names) }
            },
            // What hand-testing is owed, per story.
            checks = story.checks.commands,
            steps = story.checks.steps,
        )
    }

    /**
     * Comments are looked up by chapter number in the shared placement, and a chapter without any
     * gets an empty list; captionPending takes its value from captionAt.
     */
    private fun change(chapter: SneakChapter, placed: PlacedComments, cases: List<SneakCase>) = CanvasChange(
        number = chapter.number,
        title = chapter.title,
        area = chapter.area,
        why = chapter.why,
        tags = chapter.tags,
        untested = chapter.untested,
        hunks = hunks(chapter),
        tests = chapter.tests,
        comments = placed.byChange[chapter.number] ?: emptyList(),
        cases = cases,
        caption = chapter.caption,
        captionPending = chapter.captionAt,
        caseId = chapter.caseId,
        diagrams = chapter.diagrams,
    )

    /**
     * Symbol-level hunks first; files not already named by a symbol contribute a file-level hunk.
     */
    private fun hunks(chapter: SneakChapter): List<CanvasHunk> {
        // Files already covered by at least one symbol. For example, two symbols in A.kt with
        // chapter files A.kt and B.kt give two symbol hunks plus one file-level hunk for B.kt.
        val named = chapter.symbols.map { it.file }.toSet()
        return chapter.symbols.map {
            CanvasHunk(it.file, it.baseFile, it.base, it.head, it.name, it.status, it.what)
        } + chapter.files
            .filter { it.path !in named }
            .map { CanvasHunk(it.path, status = it.status) }
    }

    /**
     * Maps a sneak file one-to-one onto a canvas file, adding only the skipped flag.
     */
    private fun file(file: SneakFile, skipped: Boolean) =
        CanvasFile(file.path, file.status, file.added, file.removed, file.area, file.why, skipped)
}
