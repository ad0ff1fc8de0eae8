/*
 * Turns the opened base/head range into a text summary of the change and returns it to the model
 * as a tool result. A call first asks the requirements holder for the range and fails when none is
 * open. It then fetches the canvas for that range through the injected page function. The
 * companion's text function renders the canvas as numbered stories, changes and hunks, which the
 * call wraps with UntrustedData.fence under the label "change"; the display line shows only story
 * and file counts.
 */
package com.altatix.bugreview.requirement

import com.altatix.ai.UntrustedData
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.client.response.ReviewCanvasResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * The change under review: the stories, each change with what it does, why and which hunks it
 * touches, rendered as text for the model.
 */
internal class ReadReviewChangeTool(
    private val requirements: ReviewRequirements,
    private val page: suspend (base: String, head: String) -> ReviewCanvasResponse,
) : AiTool {

    override val name = NAME

    override val title = "Reading the change"

    override val description =
        "Read what the change under review does: its stories, the changes in each, the functions " +
            "they change and what changed in them. Use it to see which behaviors a requirement is " +
            "about, and to find the code to read for its before and after."

    /**
     * An empty schema means the tool takes no arguments, and call never reads args.
     */
    override val parameters = JsonObjectSchema.builder().build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // Without an opened range there is nothing to fetch, so this throws before page is ever
        // called.
        val (base, head) = requirements.opened() ?: throw ToolFailure(
            headline = ReadRequirementSourcesTool.NO_RANGE,
            fix = "ask the person to open Review's requirements step.",
        )

        val canvas = page(base, head)

        return ToolResult(
            output = UntrustedData.fence(text(canvas), "change"),
            display = "${canvas.stories.size} stories, ${canvas.stats.files} files",
        )
    }

    companion object {
        const val NAME = "read_review_change"

        /**
         * Built line by line; the final trim drops the newline left by the last appendLine.
         */
        internal fun text(canvas: ReviewCanvasResponse): String = buildString {
            appendLine("Range: ${canvas.base} → ${canvas.head}. " +
                "${canvas.stats.files} files, +${canvas.stats.added} −${canvas.stats.removed}.")

            // Numbering is one-based and nested, so the third change of the second story prints as
            // 2.3.
            canvas.stories.forEachIndexed { at, story ->
                appendLine()
                appendLine("${at + 1}. ${story.title}")

                story.changes.forEachIndexed { place, change ->
                    appendLine("  ${at + 1}.${place + 1} ${change.title} (${change.area}): ${change.why}")

                    // The head side is preferred and the base side is the fallback, so a hunk with
                    // head 10–20 prints ":10-20"; a hunk with neither side prints no range.
                    change.hunks.forEach { hunk ->
                        val lines = hunk.head?.let { ":${it.start}-${it.end}" }
                            ?: hunk.base?.let { ":${it.start}-${it.end}" }
                            ?: ""
                        // A hunk with no name stands for the whole file, and a blank what drops
                        // the colon and the text after it.
                        appendLine("    - ${hunk.name ?: "whole file"} in ${hunk.file}$lines, ${hunk.status}" +
                            if (hunk.what.isBlank()) "" else ": ${hunk.what}")
                    }

                    if (change.tests.isNotEmpty()) {
                        appendLine("    tests changed with it: " + change.tests.joinToString { it.path })
                    }
                    if (change.untested) appendLine("    its behavior changed and no test did")
                }
            }

            if (canvas.map.isNotEmpty()) {
                appendLine()
                // Files in the map are listed by path only, after all stories.
                appendLine("Also changed, nothing that runs: " + canvas.map.joinToString { it.path })
            }
        }.trim()
    }
}
