/*
 * Sorts review comments into story chapters. Chapters from all stories are flattened and ordered
 * by number. Each comment goes to the chapter whose symbol most tightly encloses its line, else to
 * the first chapter touching its file, else to the elsewhere list.
 */
package com.altatix.bugreview

import com.altatix.client.response.CanvasComment
import com.altatix.client.response.SneakChapter
import com.altatix.client.response.SneakStory
import com.altatix.client.response.SneakSymbol

object CommentPlacement {
    /** Put every comment in the chapter that holds or carries it; the rest in [PlacedComments.elsewhere]. */
    fun place(stories: List<SneakStory>, comments: List<CanvasComment>): PlacedComments {
        // Sorting by number makes ties in holding and the first match in carrying fall to the
        // lowest-numbered chapter.
        val chapters = stories.flatMap { it.chapters }.sortedBy { it.number }
        // Keys keep the order in which chapters first receive a comment, not chapter order.
        val byChange = LinkedHashMap<Int, MutableList<CanvasComment>>()
        val elsewhere = mutableListOf<CanvasComment>()
        for (c in comments) {
            // The enclosing-symbol match wins; the file-level match is tried only when no symbol
            // encloses the line.
            val home = holding(chapters, c) ?: carrying(chapters, c)
            if (home == null) elsewhere += c else byChange.getOrPut(home.number) { mutableListOf() } += c
        }
        return PlacedComments(byChange, elsewhere)
    }

    /** The chapter whose symbol encloses the commented line most tightly. */
    private fun holding(chapters: List<SneakChapter>, c: CanvasComment): SneakChapter? =
        chapters.mapNotNull { ch -> ch.symbols.mapNotNull { span(it, c) }.minOrNull()?.let { ch to it } }
            .minByOrNull { it.second }?.first

    private fun span(symbol: SneakSymbol, c: CanvasComment): Int? {
        val base = c.side == "base"
        // Base-side comments fall back to the head file when a symbol has no base file.
        val file = if (base) symbol.baseFile ?: symbol.file else symbol.file
        val lines = if (base) symbol.base else symbol.head
        return if (lines != null && file == c.file && c.line in lines.start..lines.end) lines.end - lines.start else null
    }

    /** The first chapter that touches the commented file at all. */
    private fun carrying(chapters: List<SneakChapter>, c: CanvasComment): SneakChapter? =
        chapters.firstOrNull { ch ->
            ch.files.any { it.path == c.file } ||
                ch.tests.any { it.path == c.file } ||
                ch.symbols.any { it.file == c.file || it.baseFile == c.file }
        }
}
