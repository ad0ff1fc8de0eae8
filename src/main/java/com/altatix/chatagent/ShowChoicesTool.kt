/*
 * Shows the person a numbered multiple-choice question from the model. call trims and validates
 * the question and the answers, and throws a ToolFailure with a correction so the model retries
 * instead of showing a broken prompt.
 */
package com.altatix.chatagent

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/** Shows the person a question with two to four answers to pick from; their pick is their next message. */
class ShowChoicesTool : AiTool {
    override val name = "show_choices"

    override val title = "Asking"

    override val description =
        "Ask the person one question with two to four short answers to pick from. Their pick comes " +
            "back as their next message: end your turn after calling it."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("question", "The question, in one short sentence.")
        .addProperty(
            "answers",
            JsonArraySchema.builder()
                .description("Two to four answers, each a few words.")
                .items(JsonStringSchema())
                .build(),
        )
        .required("question", "answers")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val question = string(args, "question")?.trim().orEmpty()
        if (question.isEmpty()) throw ToolFailure("The question is empty.", "ask it in one short sentence.")
        // A missing or non-array answers field yields an empty list; each answer is trimmed and
        // blank ones are dropped before counting, so ["Yes", " ", "No"] counts as 2.
        val answers = args.get("answers")?.takeIf { it.isArray }
            ?.mapNotNull { it.asString().trim().ifEmpty { null } }.orEmpty()
        if (answers.size !in 2..4) {
            throw ToolFailure("Give two to four answers, not ${answers.size}.", "call show_choices again with two to four.")
        }
        // Numbering starts at 1, giving for example "1. Yes\n2. No".
        val shown = answers.mapIndexed { i, answer -> "${i + 1}. $answer" }.joinToString("\n")
        // The output tells the model to end its turn, while the display holds just the question
        // and the numbered answers.
        return ToolResult(
            "Shown to the person:\n$question\n$shown\nTheir pick is their next message; end your turn now.",
            "$question\n$shown",
        )
    }
}
