// Stand-in for GitHub and the AI sessions that the host program reads requirement sources from:
// a pull request's description is pulls/<number>.txt and a session's prompts sessions/<id>.txt in
// the folder it is given; the first line is the title, the rest the text.
package com.altatix.stubs

import com.altatix.bugreview.requirement.RequirementSourceReader
import com.altatix.bugreview.requirement.SourceText
import com.altatix.client.response.RequirementSessionResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.nameWithoutExtension

/** Reads pull requests and sessions from files under [folder]. */
class FileRequirementSourceReader(private val folder: Path) : RequirementSourceReader {
    override suspend fun pull(number: Int): SourceText? = read(folder.resolve("pulls/$number.txt"))

    override suspend fun session(id: String): SourceText? = read(folder.resolve("sessions/$id.txt"))

    override suspend fun sessions(): List<RequirementSessionResponse> {
        val dir = folder.resolve("sessions")
        if (!Files.isDirectory(dir)) return emptyList()
        return dir.listDirectoryEntries("*.txt").sorted().mapNotNull { file ->
            read(file)?.let { RequirementSessionResponse(file.nameWithoutExtension, it.title, null) }
        }
    }

    private fun read(file: Path): SourceText? {
        if (!Files.isRegularFile(file)) return null
        val lines = Files.readString(file).lines()
        return SourceText(lines.first().trim(), lines.drop(1).joinToString("\n").trim())
    }
}
