/*
 * Tests the store that keeps a range's requirement sources and requirement set under the data
 * folder, tied to the project folder that root returns. The hosted folder holds a pull request
 * file and two session files read by FileRequirementSourceReader, and the last lambda supplies 42,
 * which shows up as a run's checkedAt. Bad input is refused with ReviewRequirementException
 * carrying a status: 400 for a bad request, 409 when no folder is open. A second store over the
 * same data shows what is kept on disk.
 */
package com.altatix.bugreview.requirement

import com.altatix.bugreview.requirement
import com.altatix.client.request.RequirementSourceRequest
import com.altatix.client.response.RequirementRunResponse
import com.altatix.stubs.FileRequirementSourceReader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ReviewRequirementsTest {
    private val project: Path = Files.createTempDirectory("project")
    private val data: Path = Files.createTempDirectory("data")
    /**
     * Each hosted file's first line is its title and the rest its text; s2 has only a title line.
     */
    private val hosted: Path = Files.createTempDirectory("hosted").also {
        Files.createDirectories(it.resolve("pulls"))
        Files.createDirectories(it.resolve("sessions"))
        Files.writeString(it.resolve("pulls/7.txt"), "Lock accounts\nLock after five failures.")
        Files.writeString(it.resolve("sessions/s1.txt"), "Add lockout\nMake logins lock.")
        Files.writeString(it.resolve("sessions/s2.txt"), "Empty\n")
    }
    /**
     * A var so the test can close the folder and see the 409.
     */
    private var root: Path? = project
    private val store = ReviewRequirements(data, { root }, FileRequirementSourceReader(hosted), { 42 })

    private fun source(kind: String, file: String? = null, pull: Int? = null, text: String? = null, session: String? = null) =
        RequirementSourceRequest("main", "feature", kind, file, pull, text, session)

    @Test
    fun `sources of a range`() = runBlocking<Unit> {
        Files.writeString(project.resolve("PRD.md"), "The spec.")
        // Nothing is opened until open is called.
        assertNull(store.opened())
        assertEquals("none", store.open("main", "feature").state)
        assertEquals("main" to "feature", store.opened())

        // The leading ./ is dropped from the path.
        store.addSource(source("file", file = "./PRD.md"))
        // The title drops the heading mark, and the length counts the whole text: 11 + 1 + 16 =
        // 28.
        store.addSource(source("text", text = "# Must lock\nafter five tries"))
        store.addSource(source("pull", pull = 7))
        val added = store.addSource(source("session", session = "s1"))
        assertEquals("draft", added.state)
        // PRD.md's 9 is "The spec."; pull and session lengths count only the text after the title
        // line, as 25 for "Lock after five failures.".
        assertEquals(
            listOf("file PRD.md PRD.md null 9", "text Must lock null null 28", "pull #7 Lock accounts null 7 25", "session Add lockout null s1 17"),
            added.sources.map { "${it.kind} ${it.title} ${it.file} ${it.ref} ${it.length}" },
        )
        // The same file again takes the kept one's place, under its id.
        val first = added.sources[0].id
        assertEquals(listOf(first), store.addSource(source("file", file = "PRD.md")).sources.filter { it.kind == "file" }.map { it.id })

        val kept = store.sources("main", "feature")
        // A file source's words are read from the file now; a text source returns its stored text.
        assertEquals(listOf("The spec.", "# Must lock\nafter five tries"), kept.take(2).map { store.words(it) })
        // These bytes are expected to make words return null.
        Files.write(project.resolve("PRD.md"), byteArrayOf(1, 0, 2))
        assertNull(store.words(kept[0]))

        // Removing the file source leaves the other three.
        assertEquals(3, store.removeSource("main", "feature", first).sources.size)
        // Every session the reader finds is listed, s2 included, though it can't be added.
        assertEquals(listOf("s1", "s2"), store.sessions("main", "feature").map { it.id })

        // A path outside the folder or the folder itself, an unknown pull, a session without
        // prompt, blank text and an unknown kind are each refused with 400.
        for ((request, says) in listOf(
            source("file", file = "../outside.md") to "is not a file of this folder",
            source("file", file = ".") to "is not a file of this folder",
            source("pull", pull = 8) to "No pull request #8",
            source("session", session = "s2") to "has no prompt",
            source("text", text = " ") to "the words are empty",
            source("link") to "A source is a file",
        )) {
            val refused = assertFailsWith<ReviewRequirementException> { store.addSource(request) }
            assertEquals(400, refused.status)
            assertTrue(says in refused.message, refused.message)
        }
        // Without a folder, even reading is refused with 409.
        root = null
        assertEquals(409, assertFailsWith<ReviewRequirementException> { store.of("main", "feature") }.status)
    }

    @Test
    fun `the requirement set of a range`() = runBlocking<Unit> {
        // Confirming with nothing written is a 400.
        assertEquals(400, assertFailsWith<ReviewRequirementException> { store.confirm("main", "feature") }.status)
        // Ids are trimmed and upper-cased and a blank one gets the next number; a new requirement
        // keeps no before, while R2 keeps its own.
        val written = store.write("main", "feature", listOf(requirement(" r1 ").copy(kind = " NEW ", before = "gone"), requirement("")))
        assertEquals(listOf("R1" to "", "R2" to "The sixth try is checked"), written.requirements.map { it.id to it.before })
        assertEquals(listOf("draft", "none"), listOf(written.state, store.of("main", "other").state))
        assertNull(store.confirmed("main", "feature"))

        assertEquals("confirmed", store.confirm("main", "feature").state)
        assertEquals(listOf("R1", "R2"), store.confirmed("main", "feature")!!.map { it.id })
        // Only R1 is kept: "maybe" is no known result and R9 is no requirement, and checkedAt
        // comes from the store's clock.
        val run = store.ran("main", "feature", listOf(
            RequirementRunResponse("R1", "passed", "ok", null),
            RequirementRunResponse("R2", "maybe", "", null),
            RequirementRunResponse("R9", "failed", "", null),
        ))
        assertEquals(listOf("R1 42"), run.runs.map { "${it.id} ${it.checkedAt}" })
        // The same set again stays confirmed and keeps its runs; a changed one is a draft again.
        assertEquals("confirmed", store.write("main", "feature", written.requirements).state)
        val changed = store.write("main", "feature", listOf(written.requirements[0].copy(title = "Other")))
        assertEquals("draft" to emptyList(), changed.state to changed.runs)

        // Skipping clears the confirmed list; reopening gives a draft, or none where nothing was
        // written.
        assertEquals("skipped", store.skip("main", "feature").state)
        assertNull(store.confirmed("main", "feature"))
        assertEquals("draft", store.reopen("main", "feature").state)
        assertEquals("none", store.run { skip("main", "empty"); reopen("main", "empty") }.state)

        // Kept on disk: another store on the same data reads it, for the same folder only.
        assertEquals("Other", ReviewRequirements(data, { project }).of("main", "feature").requirements.single().title)
        assertEquals("none", ReviewRequirements(data, { Files.createTempDirectory("elsewhere") }).of("main", "feature").state)
        // A list of 31 requirements is refused.
        assertEquals(400, assertFailsWith<ReviewRequirementException> { store.write("main", "feature", List(31) { requirement("R${it + 1}") }) }.status)
        // A blank base is refused.
        assertEquals(400, assertFailsWith<ReviewRequirementException> { store.of(" ", "feature") }.status)

        // Unreadable stored files read as the empty none state rather than an error.
        Files.list(data.resolve("requirements")).forEach { Files.writeString(it, "{ not json") }
        assertEquals("none" to emptyList(), store.of("main", "feature").let { it.state to it.requirements })
    }
}
