/*
 * Lets a chat model replace the whole requirement list of the range opened in Review. call checks
 * that a range is open, turns each array item into a ReviewRequirement numbered by its position,
 * and hands the list to ReviewRequirements.write. It then reports back the issues write found.
 * Every problem comes back as a ToolFailure carrying a fix, so the model is steered to resend the
 * full list rather than a patch.
 */
package com.altatix.bugreview.requirement

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.client.response.ReviewRequirement
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Writes the whole list of requirements on the open range, shown to the person beside the chat,
 * and answers with what keeps each one from being checked.
 */
class ShowReviewRequirementsTool(
    private val requirements: ReviewRequirements,
) : AiTool {
    override val name = "show_review_requirements"

    override val title = "Writing the requirements"

    override val description =
        "Write the whole list of requirements, in order; it replaces the list the person sees. The " +
            "answer says what keeps each one from being checked: fix those and call again with the whole list."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addProperty(
            "requirements",
            JsonArraySchema.builder()
                .description("The whole list, in order. At most ${ReviewRequirements.MAX_REQUIREMENTS}.")
                .items(
                    JsonObjectSchema.builder()
                        .addStringProperty("title", "What it is about, in a few words.")
                        .addEnumProperty("kind", ReviewRequirement.KINDS, "changed, new (no before) or kept (must not move).")
                        .addStringProperty("when", "The situation or input, concrete.")
                        .addStringProperty("before", "What the code did there before the change. Empty for a new one.")
                        .addStringProperty("after", "What must happen there now, as a result a person can see.")
                        .addStringProperty("check", "How to see it: a command, a test, or steps and what to look for.")
                        .addStringProperty("quote", "The source's words it comes from, if any.")
                        .required("title", "kind", "when", "after", "check")
                        .build(),
                )
                .build(),
        )
        .required("requirements")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // This is checked before the arguments are read, so with no range opened even a malformed
        // call gets this failure; base and head then go to write.
        val (base, head) = requirements.opened() ?: throw ToolFailure(
            ReadRequirementSourcesTool.NO_RANGE, "ask the person to open Review's requirements step."
        )
        // A missing or non-array field fails here; an empty array passes through to write
        // unchanged.
        val list = args.get("requirements")?.takeIf { it.isArray } ?: throw ToolFailure(
            "requirements must be a list of objects.", "call again with the whole list."
        )
        // Numbered R1, R2, … in order, as propose_requirements numbers them.
        val asked = list.mapIndexed { i, item ->
            if (!item.isObject) throw ToolFailure("Requirement ${i + 1} is not an object.", "call again with the whole list.")
            // An item that is not an object throws mid-mapping, so nothing is written. A missing
            // text field becomes an empty string, a missing kind becomes changed, and quote stays
            // null; judging those values is left to write.
            ReviewRequirement(
                id = "R${i + 1}",
                title = item.string("title").orEmpty(),
                kind = item.string("kind") ?: "changed",
                `when` = item.string("when").orEmpty(),
                before = item.string("before").orEmpty(),
                after = item.string("after").orEmpty(),
                check = item.string("check").orEmpty(),
                quote = item.string("quote"),
            )
        }
        // A ReviewRequirementException from write is rethrown as a ToolFailure, so the model gets
        // write's message plus the advice to resend.
        val written = try {
            requirements.write(base, head, asked)
        } catch (e: ReviewRequirementException) {
            throw ToolFailure(e.message, "call again with the whole list.")
        }
        // This counts the stored list returned by write, not the input: 1 gives "1 requirement", 3
        // gives "3 requirements".
        val count = "${written.requirements.size} requirement" + if (written.requirements.size == 1) "" else "s"
        // Each issue becomes a line such as "- R2 check: …", naming the requirement id and the
        // field write flagged.
        val said = if (written.issues.isEmpty()) {
            "Showed $count to the person. Each can be checked as written."
        } else {
            "Showed $count to the person. These can't be checked as written yet:\n" +
                written.issues.joinToString("\n") { "- ${it.requirement} ${it.field}: ${it.text}" }
        }
        // The model receives the full text with the issues, while the person's display shows only
        // the count.
        return ToolResult(said, count)
    }
}
