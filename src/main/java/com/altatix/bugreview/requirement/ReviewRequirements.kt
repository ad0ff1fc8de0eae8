package com.altatix.bugreview.requirement

import com.altatix.client.Json
import com.altatix.client.request.RequirementSourceRequest
import com.altatix.client.response.RequirementRunResponse
import com.altatix.client.response.RequirementSessionResponse
import com.altatix.client.response.RequirementSourceResponse
import com.altatix.client.response.ReviewRequirement
import com.altatix.client.response.ReviewRequirementsResponse
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.core.JacksonException

/**
 * The review's requirements of each opened folder, one file per compared
 * range: the sources the reviewer named (a file of the folder, pasted text, a
 * pull request or an AI session's prompt), the requirements written from
 * them, their state and the runs that checked them.
 */
class ReviewRequirements (
    data: Path,
    private val root: () -> Path?,
    private val sources: RequirementSourceReader = RequirementSourceReader.NONE,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val folder = data.toAbsolutePath().normalize() / "requirements"
    private val lock = Mutex()

    /** The range last opened in each folder, keyed by the folder's path. */
    private val open = ConcurrentHashMap<String, Pair<String, String>>()

    /** The stored state of `base..head` of the opened folder. */
    suspend fun of(base: String, head: String): ReviewRequirementsResponse =
        response(read(folder(), base, head), base, head)

    /** The confirmed requirements of `base..head`, or null unless the range's
     *  set is confirmed and holds any: reading requirements never writes. */
    suspend fun confirmed(base: String, head: String): List<ReviewRequirement>? {
        val kept = read(folder(), base, head)
        // Only a confirmed set is returned; a draft or skipped one counts as no requirements.
        return kept.requirements.takeIf { kept.state == CONFIRMED && it.isNotEmpty() }
    }

    /** Opens `base..head` as the reviewer's current review candidate and
     *  returns its stored state. */
    suspend fun open(base: String, head: String): ReviewRequirementsResponse {
        // The key is the normalized absolute folder, the same form opened() looks up.
        open[folder().toString()] = base to head
        return of(base, head)
    }

    /** The review candidate the reviewer left in this folder, or null before
     *  they have opened one. */
    fun opened(): Pair<String, String>? =
        root()?.let { open[it.toAbsolutePath().normalize().toString()] }

    /** Adds a source to the range: a file of the folder, pasted text, a pull
     *  request or an AI session. A source naming the same file, pull request
     *  or session as a kept one takes its place. */
    suspend fun addSource(request: RequirementSourceRequest): ReviewRequirementsResponse {
        val root = folder()
        val source = when (request.kind) {
            StoredSource.FILE -> {
                val path = request.file ?: refuse("Name a file of the folder.")
                val relative = runInterruptible(Dispatchers.IO) { inside(root, path) }
                    ?: refuse("`$path` is not a file of this folder. Pick one from the folder's files.")
                StoredSource(
                    id = newId(), kind = StoredSource.FILE,
                    title = title(request.title, relative.substringAfterLast('/')),
                    file = relative, addedAt = now()
                )
            }
            StoredSource.PULL -> {
                val number = request.pull?.takeIf { it > 0 }
                    ?: refuse("Name the pull request by its number.")
                val pull = sources.pull(number)
                    ?: refuse("No pull request #$number was found in this repository on GitHub.")
                if (pull.text.isBlank()) {
                    refuse("Pull request #$number has no description to write requirements from.")
                }
                StoredSource(
                    id = newId(), kind = StoredSource.PULL,
                    title = title(request.title, "#$number ${pull.title}"),
                    ref = number.toString(), text = pull.text.trim(), addedAt = now()
                )
            }
            StoredSource.TEXT -> {
                val words = request.text?.trim().orEmpty()
                if (words.isEmpty()) refuse("Write or paste what the change must do: the words are empty.")
                if (words.length > MAX_TEXT) {
                    refuse(
                        "Pasted words are at most 200 thousand characters. " +
                            "Save a longer document as a file of the folder and add the file."
                    )
                }
                StoredSource(
                    id = newId(), kind = StoredSource.TEXT,
                    title = title(request.title, firstLine(words)),
                    text = words, addedAt = now()
                )
            }
            StoredSource.SESSION -> {
                val id = request.session?.trim()?.takeIf { it.isNotEmpty() }
                    ?: refuse("Pick the AI session to read.")
                val session = sources.session(id)
                    ?: refuse("That AI session is no longer kept.")
                if (session.text.isBlank()) refuse("That AI session has no prompt to write requirements from.")
                StoredSource(
                    id = newId(), kind = StoredSource.SESSION,
                    title = title(request.title, session.title),
                    ref = id, text = session.text.trim(), addedAt = now()
                )
            }
            else -> refuse("A source is a file, text, a pull request or an AI session.")
        }
        return change(root, request.base, request.head) { kept ->
            val again = kept.sources.find {
                // Only a file or ref can match; pasted text has neither, so every paste is added
                // as a new source. A replaced source keeps the old id so later removals by id
                // still find it.
                it.kind == source.kind && (it.file ?: it.ref) != null && (it.file ?: it.ref) == (source.file ?: source.ref)
            }
            val sources = if (again == null) {
                kept.sources + source
            } else {
                kept.sources.map { if (it.id == again.id) source.copy(id = again.id) else it }
            }
            kept.copy(
                state = if (kept.state == NONE) DRAFT else kept.state,
                sources = sources
            )
        }
    }

    /** The AI sessions whose prompts can be read as requirement sources, this
     *  range's current one first. */
    suspend fun sessions(base: String, head: String): List<RequirementSessionResponse> {
        checkRange(base, head)
        // Called only to refuse when no folder is open.
        folder()
        return sources.sessions()
            .map { it.copy(current = it.branch != null && (head == it.branch || head.endsWith("/${it.branch}"))) }
            .sortedByDescending { it.current }
    }

    suspend fun removeSource(base: String, head: String, id: String): ReviewRequirementsResponse =
        change(folder(), base, head) { kept -> kept.copy(sources = kept.sources.filterNot { it.id == id }) }

    /** Accepts the reviewer's edited set. The requirements replace the draft;
     *  an outcome this set still stands behind survives the edit. */
    suspend fun write(
        base: String, head: String, requirements: List<ReviewRequirement>
    ): ReviewRequirementsResponse {
        if (requirements.size > MAX_REQUIREMENTS) {
            refuse("A review holds at most $MAX_REQUIREMENTS requirements. Merge the ones that check the same behavior.")
        }
        val tidy = requirements.mapIndexed { at, requirement ->
            requirement.copy(
                id = requirement.id.trim().uppercase().ifEmpty { "R${at + 1}" },
                title = requirement.title.trim(),
                kind = requirement.kind.trim().lowercase().ifEmpty { "changed" },
                `when` = requirement.`when`.trim(),
                before = if (requirement.kind.trim().lowercase() == "new") "" else requirement.before.trim(),
                after = requirement.after.trim(),
                check = requirement.check.trim(),
                quote = requirement.quote?.trim()?.takeIf { it.isNotEmpty() }
            )
        }
        return change(folder(), base, head) { kept ->
            val same = kept.requirements.filter { it in tidy }.map { it.id }.toSet()
            kept.copy(
                state = if (kept.state == CONFIRMED && kept.requirements == tidy) CONFIRMED else DRAFT,
                requirements = tidy,
                runs = kept.runs.filter { it.id in same }
            )
        }
    }

    /** Stores what the reviewer's agent checked of each requirement. A
     *  requirement keeps its previous outcome when no run names it. */
    suspend fun ran(
        base: String, head: String, results: List<RequirementRunResponse>
    ): ReviewRequirementsResponse = change(folder(), base, head) { kept ->
        val ids = kept.requirements.map { it.id }.toSet()
        // Results naming an unknown requirement or an outcome outside RESULTS are dropped.
        val fresh = results.filter { it.id in ids && it.result in RequirementRunResponse.RESULTS }.associateBy { it.id }
        // Runs follow the order of the requirements, and one with no fresh result keeps its
        // previous run or has none.
        kept.copy(runs = kept.requirements.mapNotNull { requirement ->
            fresh[requirement.id]?.copy(checkedAt = now()) ?: kept.runs.find { it.id == requirement.id }
        })
    }

    /** Confirms the range's set; refused while it holds no requirement. */
    suspend fun confirm(base: String, head: String): ReviewRequirementsResponse =
        change(folder(), base, head) { kept ->
            if (kept.requirements.isEmpty()) {
                refuse("There is no requirement to review against yet. Write one, or review without requirements.")
            }
            kept.copy(state = CONFIRMED)
        }

    /** Marks the range's requirements as skipped. */
    suspend fun skip(base: String, head: String): ReviewRequirementsResponse =
        change(folder(), base, head) { kept -> kept.copy(state = SKIPPED) }

    /** Takes back a confirmation or a skip: a started range that holds
     *  sources or requirements returns to a draft, any other to none. */
    suspend fun reopen(base: String, head: String): ReviewRequirementsResponse =
        change(folder(), base, head) { kept ->
            kept.copy(
                state = if (kept.state != NONE && (kept.sources.isNotEmpty() || kept.requirements.isNotEmpty())) DRAFT else NONE
            )
        }

    /** The stored sources of the range, pasted words included. */
    suspend fun sources(base: String, head: String): List<StoredSource> =
        read(folder(), base, head).sources

    /** The words of one source, whatever its kind: the pasted text itself, or
     *  the folder file's words (null once the file is gone or no longer text). */
    suspend fun words(source: StoredSource): String? {
        source.text?.let { return it }
        val file = source.file ?: return null
        val root = folder()
        return runInterruptible(Dispatchers.IO) {
            // The stored name is resolved again at read time and must still fall inside the folder
            // after normalizing, and a missing or changed file yields null rather than an error.
            text(root.resolve(file).normalize().takeIf { it.startsWith(root) })
        }
    }

    /** The opened folder the stored state belongs to; refused before one is
     *  opened. */
    private fun folder(): Path =
        root()?.toAbsolutePath()?.normalize()
            ?: throw ReviewRequirementException(409, "Open a folder to write its review's requirements.")

    /** The canonical folder-relative name of a regular file inside the
     *  folder, or null for anything else. */
    private fun inside(root: Path, path: String): String? {
        // An empty name after trimming and dropping "./" is refused rather than resolving to the
        // folder itself.
        val at = path.trim().removePrefix("./").ifEmpty { return null }
        return try {
            val real = root.toRealPath()
            // toRealPath resolves links and "..", so a name that leads out of the folder through a
            // link or a parent step fails the startsWith test and is refused.
            val resolved = real.resolve(at).toRealPath()
            if (resolved.startsWith(real) && Files.isRegularFile(resolved)) {
                // Joining the segments with '/' gives the same stored name on every platform, so
                // the check in words() and response() finds it again.
                real.relativize(resolved).joinToString("/")
            } else null
        } catch (e: IOException) {
            null
        }
    }

    private fun text(file: Path?): String? {
        if (file == null) return null
        return try {
            // Files over 2,000,000 bytes are not read, and a NUL byte marks a binary file; both
            // count as not text.
            if (!Files.isRegularFile(file) || Files.size(file) > MAX_FILE) return null
            val bytes = Files.readAllBytes(file)
            if (bytes.any { it == 0.toByte() }) return null
            // Malformed UTF-8 is reported instead of replaced, so a non-text file yields null and
            // not garbled words.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (e: IOException) {
            null
        } catch (e: CharacterCodingException) {
            null
        }
    }

    private suspend fun response(
        kept: RangeRequirements, base: String, head: String
    ): ReviewRequirementsResponse {
        val root = folder()
        val sources = kept.sources.map { source ->
            val length = source.text?.length
                ?: source.file?.let { file ->
                    runInterruptible(Dispatchers.IO) {
                        text(root.resolve(file).normalize().takeIf { it.startsWith(root) })?.length
                    }
                }
            RequirementSourceResponse(
                source.id, source.kind, source.title,
                source.file, source.ref, length, source.addedAt
            )
        }
        return ReviewRequirementsResponse(
            base, head, kept.state, sources, kept.requirements,
            issues = RequirementCheck.issues(kept.requirements),
            updatedAt = kept.updatedAt, runs = kept.runs
        )
    }

    /** One locked read-modify-write of a range's record; stamped with the
     *  time and returned as the response. */
    private suspend fun change(
        root: Path, base: String, head: String, edit: (RangeRequirements) -> RangeRequirements
    ): ReviewRequirementsResponse {
        checkRange(base, head)
        val kept = lock.withLock {
            val current = read(root, base, head)
            // The stored record always takes the caller's base and head and a fresh stamp,
            // whatever the edit returned.
            val stored = edit(current).copy(base = base, head = head, updatedAt = now())
            // The write happens inside the lock, so two edits of one range cannot both read the
            // old record and have the later write drop the earlier edit.
            runInterruptible(Dispatchers.IO) { keep(file(root, base, head), stored) }
            stored
        }
        return response(kept, base, head)
    }

    private suspend fun read(root: Path, base: String, head: String): RangeRequirements {
        checkRange(base, head)
        return runInterruptible(Dispatchers.IO) {
            val file = file(root, base, head)
            if (!file.isRegularFile()) {
                return@runInterruptible RangeRequirements(base = base, head = head)
            }
            // An unreadable or unparsable record reads as an empty range, so the next change
            // overwrites it instead of failing.
            try {
                Json.mapper.readValue(file.readText(), RangeRequirements::class.java)
            } catch (e: IOException) {
                RangeRequirements(base = base, head = head)
            } catch (e: JacksonException) {
                RangeRequirements(base = base, head = head)
            }
        }
    }

    /** The range's file: named by a hash of the folder and the range's two
     *  revisions. */
    private fun file(root: Path, base: String, head: String): Path {
        val key = "$root\n$base\n$head".toByteArray()
        // The key joins the absolute folder and both revisions with newlines, so the same range in
        // two folders gets two files. The name keeps the first 12 digest bytes as 24 hex digits
        // plus ".json", one flat directory for every folder.
        return folder / "${MessageDigest.getInstance("SHA-256").digest(key).take(12).joinToString("") { "%02x".format(it) }}.json"
    }

    private fun keep(file: Path, kept: RangeRequirements) {
        file.parent.createDirectories()
        val draft = Files.createTempFile(file.parent, "range", ".json.tmp")
        try {
            Files.writeString(draft, Json.write(kept))
            // Writing to a temporary file in the same directory and then moving it atomically means
            // a reader sees the old record or the new one, never a half-written file.
            Files.move(draft, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // Gone after a move; left behind only when the write or the move failed.
            Files.deleteIfExists(draft)
        }
    }

    private fun checkRange(base: String, head: String) {
        if (!base.isValidRef() || !head.isValidRef()) refuse("Name the range's two revisions.")
    }

    private fun String.isValidRef(): Boolean = isNotBlank() && length <= MAX_REF

    private fun title(asked: String?, fallback: String): String {
        val title = asked?.trim()?.takeIf { it.isNotEmpty() } ?: fallback
        // Titles are cut to 120 characters, whether given or taken from the source.
        return if (title.length > MAX_TITLE) title.take(MAX_TITLE) else title
    }

    private fun firstLine(words: String): String =
        words.lineSequence().first().trimStart('#', ' ', '-', '*').ifEmpty { "Description" }

    // Eight hex characters of a random UUID; the code checks no collision within a range.
    private fun newId(): String = UUID.randomUUID().toString().take(8)

    private fun refuse(message: String): Nothing = throw ReviewRequirementException(400, message)

    companion object {
        const val NONE = "none"
        const val DRAFT = "draft"
        const val CONFIRMED = "confirmed"
        const val SKIPPED = "skipped"

        /** The most requirements one review holds. */
        const val MAX_REQUIREMENTS = 30

        private const val MAX_TITLE = 120
        private const val MAX_TEXT = 200_000
        private const val MAX_FILE = 2_000_000L
        private const val MAX_REF = 300
    }
}
