// Stand-in for the analyzers that the host program hands in: it runs none, it reads what they
// found from analysis.json in the folder it is given.
package com.altatix.stubs

import com.altatix.client.Json
import com.altatix.client.response.StaticAnalysisResponse
import com.altatix.codereview.CodeReviewException
import com.altatix.codereview.analysis.ChangeAnalysis
import java.nio.file.Files
import java.nio.file.Path

/** Reads the analysis of any range from `analysis.json` in [folder]; without the file, no analysis ran. */
class FileChangeAnalysis(private val folder: Path) : ChangeAnalysis {
    override suspend fun analysis(base: String, head: String): StaticAnalysisResponse {
        val file = folder.resolve("analysis.json")
        if (!Files.isRegularFile(file)) throw CodeReviewException("No analysis ran on $base → $head.")
        return Json.mapper.readValue(file.toFile(), StaticAnalysisResponse::class.java)
    }
}
