/*
 * Builds small response objects for the review tests, filling every field a test does not compare
 * with fixed text, so a test passes only what it checks. exampleData copies the shared example
 * files into a fresh temporary folder, so a test can change or delete them without touching
 * example/data or another test's copy. The builders nest: chapter uses sneakFile, story wraps
 * chapters, canvasStory wraps canvasChange, analysis wraps finding and draft wraps draftComment.
 */
package com.altatix.bugreview

import com.altatix.client.response.CanvasChange
import com.altatix.client.response.CanvasComment
import com.altatix.client.response.CanvasHunk
import com.altatix.client.response.CanvasStory
import com.altatix.client.response.CommentEvidence
import com.altatix.client.response.DraftCommentResponse
import com.altatix.client.response.LineRange
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.client.response.ReviewRequirement
import com.altatix.client.response.SneakCase
import com.altatix.client.response.SneakChapter
import com.altatix.client.response.SneakChecks
import com.altatix.client.response.SneakFile
import com.altatix.client.response.SneakStory
import com.altatix.client.response.SneakSymbol
import com.altatix.client.response.SneakTag
import com.altatix.client.response.StaticAnalysisResponse
import com.altatix.client.response.StaticFindingResponse
import java.nio.file.Files
import java.nio.file.Path

/** The example's data, copied to a new folder so that a test may change it. */
fun exampleData(vararg names: String = arrayOf("sneak.json", "analysis.json", "draft.json")): Path {
    // Each call makes a new temporary folder, so two tests built from the same names never share
    // files; Files.copy throws if a named file is missing from example/data.
    val dir = Files.createTempDirectory("data")
    for (name in names) Files.copy(Path.of("example/data", name), dir.resolve(name))
    return dir
}

/**
 * RulesTest uses this tag as a risky one and copies it with risk = false for the opposite case.
 */
val RISK = SneakTag("security", "who may log in", true)

/**
 * The title is always "Change <number>", and file and test paths become SneakFiles through
 * sneakFile, while symbols pass through as given.
 */
fun chapter(
    number: Int,
    tags: List<SneakTag> = emptyList(),
    untested: Boolean = false,
    symbols: List<SneakSymbol> = emptyList(),
    files: List<String> = emptyList(),
    tests: List<String> = emptyList(),
) = SneakChapter(
    number, "Change $number", "area", "why", tags, untested, symbols,
    files.map(::sneakFile), tests.map(::sneakFile), null, null, null, emptyList(),
)

/**
 * The title is "Story <id>", and only the first list of the checks is filled, with the given
 * cases.
 */
fun story(id: String, vararg chapters: SneakChapter, cases: List<SneakCase> = emptyList()) =
    SneakStory(id, "Story $id", chapters.toList(), SneakChecks(cases, emptyList(), emptyList()))

/**
 * head comes before base here, though SneakSymbol takes base first; an IntRange's first and last
 * become the LineRange ends, so 10..12 gives LineRange(10, 12).
 */
fun symbol(file: String, head: IntRange?, base: IntRange? = null, baseFile: String? = null) =
    SneakSymbol(file, baseFile, base?.let { LineRange(it.first, it.last) }, head?.let { LineRange(it.first, it.last) }, "f", "modified", "")

fun sneakFile(path: String) = SneakFile(path, "modified", 1, 0, "area", "why")

fun comment(
    file: String,
    line: Int,
    side: String = "head",
    title: String = "",
    verdict: String? = null,
    evidence: CommentEvidence? = null,
) = CanvasComment(
    "id-$file-$line", "review", title, "Body of $file:$line", "nit", file, side, line,
    personaSlug = null, verdict = verdict, evidence = evidence,
)

/**
 * The title fills both of the first two fields.
 */
fun canvasStory(title: String, vararg changes: CanvasChange) =
    CanvasStory(title, title, "read", changes.toList(), emptyList(), emptyList(), emptyList(), emptyList())

fun canvasChange(
    title: String,
    comments: List<CanvasComment> = emptyList(),
    tags: List<SneakTag> = emptyList(),
    untested: Boolean = false,
) = CanvasChange(
    1, title, "area", "why", tags, untested, listOf(CanvasHunk("a.kt", head = LineRange(1, 9), name = "f", status = "modified")),
    emptyList(), comments, emptyList(), null, null, null, emptyList(),
)

/**
 * Every finding is from detekt on the head side, titled "Title <rule>", which ReviewComments shows
 * as the origin label.
 */
fun finding(rule: String, file: String, line: Int, severity: String = "nit", verdict: String? = null) =
    StaticFindingResponse("detekt", rule, file, "head", line, "Title $rule", "Message $rule", severity, verdict, null, null)

fun analysis(vararg findings: StaticFindingResponse) =
    StaticAnalysisResponse(emptyList(), emptyList(), emptyList(), 0, 1, 5, null, emptyList(), findings.toList())

/**
 * origin defaults to "ai" and status to "pending"; RulesTest passes origins like
 * "analysis:detekt/Magic" and "reviewer" to vary where a comment came from.
 */
fun draftComment(
    id: String,
    file: String,
    line: Int,
    origin: String = "ai",
    status: String = "pending",
    severity: String = "nit",
) = DraftCommentResponse(id, origin, "Label $id", "Body $id", severity, file, "head", line, null, null, null, status)

/**
 * provider defaults to "model-co", which RulesTest expects on AI comments.
 */
fun draft(state: String, vararg comments: DraftCommentResponse, provider: String? = "model-co") =
    ReviewDraftResponse(state, comments.toList(), "m", provider, emptyList(), "", null, null, null, null)

/**
 * Every field but id, kind and title is fixed text; the tests copy it with blank or changed fields
 * to trip RequirementCheck.
 */
fun requirement(id: String, kind: String = "changed", title: String = "Lockout") = ReviewRequirement(
    id, title, kind, "A user fails to log in 5 times", "The sixth try is checked",
    "The sixth try is refused with a lockout message", "Run LoginTest and see the lockout case pass",
)
