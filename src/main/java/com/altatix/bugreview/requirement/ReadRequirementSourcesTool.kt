/*
 * Lists the requirement sources recorded for the opened base → head range, or returns one source's
 * text a page at a time, fenced as untrusted data. Each call reads the range from
 * `ReviewRequirements.opened`, then that range's sources, then the chosen source's words, and
 * `pages` cuts the words so the page argument picks one slice.
 */
package com.altatix.bugreview.requirement

import com.altatix.ai.UntrustedData
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.int
import com.altatix.chatagent.string

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Lists the sources a review's requirements are written from, and reads one of them a page at a time.
 */
class ReadRequirementSourcesTool(
  private val requirements: ReviewRequirements,
) : AiTool {
  override val name = NAME

  override val title = "Reading the sources"

  override val description = "Read what this review's requirements are written from: a PRD or " +
    "spec of the folder, words the person pasted, the pull request's description, or the prompts " +
    "of the AI session that made the change. Call it with no source to list them, then with a " +
    "source's id to read it; a long one comes in pages."

  override val parameters = JsonObjectSchema.builder()
    .addStringProperty("source", "A source's id, as the list gives it. Leave out to list them.")
    .addIntegerProperty("page", "The page to read, from 1. Leave out for the first.")
    .build()

  override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
    // A null range means the step isn't open, so the call fails with a hint to open it before
    // anything else is read.
    val (base, head) = requirements.opened() ?: throw ToolFailure(
      NO_RANGE, "ask the person to open Review's requirements step."
    )
    val sources = requirements.sources(base, head)
    val id = string(args, "source")
    if (id == null) {
      if (sources.isEmpty()) return ToolResult(
        "No source was added for $base → $head. Ask the person what the change must do, or to add " +
          "a PRD, the pull request's description or the AI session it was made in.",
        "no sources",
      )
      val list = sources.joinToString("\n") {
        // A file or ref note is added only when that field is set, so a pasted source shows just
        // its id, kind and title.
        val fileNote = it.file?.let { f -> " (file `$f`)" } ?: ""
        val refNote = it.ref?.let { r -> " (#$r)" } ?: ""
        "- ${it.id} · ${it.kind} · ${it.title}$fileNote$refNote"
      }
      return ToolResult(
        "The sources of $base → $head:\n$list\nRead one with source=<id>.",
        "${sources.size} sources",
      )
    }
    // An unknown id fails with a hint to list the sources first, instead of guessing a near match.
    val source = sources.find { it.id == id } ?: throw ToolFailure(
      "There is no source `$id`.", "call read_requirement_sources with no source to list them."
    )
    // Null words means the source has no readable text here.
    val words = requirements.words(source) ?: throw ToolFailure(
      "`${source.title}` is not a text file.",
      "read it with your file tools (a PDF or a Word file), or ask the person for its words.",
    )
    val pages = pages(words)
    // `pages` never returns an empty list, so the range is valid: page 0 becomes 1, and page 9 of
    // 3 becomes 3.
    val page = (int(args, "page") ?: 1).coerceIn(1, pages.size)
    // With 3 pages, page 2 points to page 3, page 3 says it is the last, and a single page gets no
    // note.
    val more = when {
      page < pages.size -> "\nThis is page $page of ${pages.size}: read page ${page + 1} with " +
        "page=${page + 1}."
      pages.size > 1 -> "\nThis is the last page, ${pages.size} of ${pages.size}."
      else -> ""
    }
    return ToolResult(
      "${source.kind} · ${source.title}\n${UntrustedData.fence(pages[page - 1], "requirement-source")}$more",
      if (pages.size == 1) source.title else "${source.title}, page $page of ${pages.size}",
    )
  }

  companion object {
    const val NAME = "read_requirement_sources"
    const val NO_RANGE = "The Requirements step is not open on a range."
    private const val PAGE = 12_000

    /**
     * Splits the words into pages at blank lines, each up to [PAGE] characters unless a single
     * paragraph alone is longer; always gives at least one page.
     */
    internal fun pages(words: String): List<String> {
      val pages = mutableListOf<String>()
      val page = StringBuilder()
      for (paragraph in words.split(Regex("\n\\s*\n"))) {
        // The extra 2 counts the blank-line joiner: 11,000 characters plus a 1,500-character
        // paragraph gives 12,502, which is over 12,000, so a new page starts. A paragraph longer
        // than the limit lands alone on a page and isn't cut.
        if (page.isNotEmpty() && page.length + paragraph.length + 2 > PAGE) {
          pages += page.toString()
          page.clear()
        }
        if (page.isNotEmpty()) page.append("\n\n")
        page.append(paragraph)
      }
      // Empty words split into one empty paragraph, so this still yields a single empty page.
      if (page.isNotEmpty() || pages.isEmpty()) pages += page.toString()
      return pages
    }
  }
}
