package com.altatix.bugreview.loop

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.session.SessionRefusal
import com.altatix.bugreview.requirement.ReviewRequirements
import com.altatix.chatagent.string
import com.altatix.client.response.ReviewRequirement
import com.altatix.mcp.McpCaller
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.currentCoroutineContext
import tools.jackson.databind.JsonNode

/**
 * What the change must do, written by the agent whose code it is, for the review tool.
 *
 * Draft, not truth. The person confirms them in Code Review. A confirmed or skipped set, or one the
 * person wrote, is not overwritten from here.
 */
class ProposeRequirementsTool(
    private val requirements: ReviewRequirements,
    private val targets: ReviewTargets,
    private val notifier: Notifier,
    private val folder: () -> String?,
) : AgentTool {
    // What this session wrote, so a redone draft replaces it and a draft someone else hand-edited is
    // refused rather than overwritten.
    private val proposed = ConcurrentHashMap<String, List<ReviewRequirement>>()

    override val name = "propose_requirements"

    override val title = "Proposing the change's requirements"

    override val description =
        "Say what your change must do, as requirements WTFCode's Code Review judges the diff " +
            "against. Each is one behavior: when (the situation, concrete), before (what the code " +
            "did; empty for a new behavior), after (what it must do now, as a result a person can " +
            "see) and check (a command, a test, or steps and what to look for). They are kept as a " +
            "draft: the person confirms them in WTFCode; you cannot. Vague words (\"it works\", " +
            "\"faster\") are flagged in the answer: fix them and call again with the whole list."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "base",
            "The older revision, as Code Review names it. Leave out for the range open in Code Review.",
        )
        .addStringProperty(
            "head",
            "The newer revision, or WORKTREE for the files on disk. Leave out with base.",
        )
        .addProperty(
            "requirements",
            JsonArraySchema.builder()
                .description("The whole list, in order. At most 30.")
                .items(
                    JsonObjectSchema.builder()
                        .addStringProperty("title", "What it is about, in a few words.")
                        .addEnumProperty(
                            "kind",
                            ReviewRequirement.KINDS,
                            "changed (before and after differ), new (no before) or kept (must not move).",
                        )
                        .addStringProperty("when", "The situation or input, concrete.")
                        .addStringProperty("before", "What the code did there before the change. Empty for a new requirement.")
                        .addStringProperty("after", "What must happen there now, as a result a person can see.")
                        .addStringProperty("check", "How to see it: a command, a test, or steps in the app and what to look for.")
                        .required("title", "kind", "when", "after", "check")
                        .build(),
                )
                .build(),
        )
        .required("requirements")
        .build()

    override val effect = ToolEffect.ACT

    override suspend fun call(call: ToolCall): ToolResult {
        val target = targets.of(call.arguments)
        // The folder is required because it is part of the draft key; without it two folders with
        // the same revisions would share one entry.
        val root = folder() ?: throw SessionRefusal("No folder is open in WTFCode.")
        val asked = read(call.arguments["requirements"])
        // An empty list is refused rather than written, so a call can never clear a draft.
        if (asked.isEmpty()) throw SessionRefusal("Give at least one requirement.")

        // The NUL separator cannot occur in a path or revision name, so distinct root/base/head
        // triples never collide into one key.
        val key = "$root\u0000${target.base}\u0000${target.head}"
        val kept = requirements.of(target.base, target.head)
        when {
            // Checked before writing: a confirmed or skipped set is never replaced, even by this
            // session's own earlier draft.
            kept.state == ReviewRequirements.CONFIRMED ->
                throw SessionRefusal(
                    "The person has confirmed the requirements of ${target.said}; they stay as " +
                        "they are. review_status reads them.",
                )
            kept.state == ReviewRequirements.SKIPPED ->
                throw SessionRefusal("The person chose to review ${target.said} without requirements; that stays their choice.")
            // Requirements this session did not write are the person's: leave them be.
            kept.requirements.isNotEmpty() && kept.requirements != proposed[key] ->
                throw SessionRefusal(
                    "The person has written requirements for ${target.said}; they are not replaced. " +
                        "review_status reads them.",
                )
        }

        val written = requirements.write(target.base, target.head, asked)
        // Stores what the store returned, not what was asked, so the next comparison matches the
        // stored form exactly.
        proposed[key] = written.requirements

        // Falls back to a generic name when the coroutine carries no MCP caller, so the notice
        // always names someone.
        val agent = currentCoroutineContext()[McpCaller.Key]?.name ?: "A coding agent"
        // Same rule as Words.count: 1 gives "1 requirement", 3 gives "3 requirements".
        val count = "${written.requirements.size} requirement" + if (written.requirements.size == 1) "" else "s"
        // The fixed key means each new draft notice takes the place of the last one rather than
        // stacking up.
        notifier.begin(
            Work(
                key = "agent-requirements",
                title = "Requirements draft from $agent",
                folder = root,
                link = Link.review(target.base, target.head),
                clearable = true,
            ),
        ).done("$count for ${target.base} → ${target.head}. Confirm them in Code Review, or change them first.")

        val said = buildString {
            append("Proposed $count for ${target.said}, kept as a draft. The person confirms them in Code Review; until then the review does not judge the change against them.\n")
            // Issues come from the store's own check of the written list, so vague wording is
            // reported but still saved as the draft.
            if (written.issues.isEmpty()) {
                append("Each can be checked as written.\n")
            } else {
                append("\nThese can't be checked as written yet:\n")
                written.issues.forEach { append("- ${it.requirement} ${it.field}: ${it.text}\n") }
                // The whole list is asked for again because a call replaces the draft entirely; a
                // partial list would drop the rest.
                append("\nNext: fix them and call propose_requirements again with the whole list; it replaces your draft until the person changes it.")
            }
        }
        return ToolResult.success(said)
    }

    /** One object per requirement, numbered R1, R2, … in order. */
    private fun read(node: JsonNode?): List<ReviewRequirement> =
        when {
            // A missing or non-array argument is refused outright; no partial list is written.
            node != null && node.isArray ->
                node.asSequence().mapIndexed { i, item ->
                    if (!item.isObject) throw SessionRefusal("Requirement ${i + 1} is not an object.")
                    // Ids follow position, so a reordered list renumbers every requirement: R1 is
                    // always the first object sent.
                    ReviewRequirement(
                        id = "R${i + 1}",
                        title = item.string("title").orEmpty(),
                        // A missing kind counts as changed.
                        kind = item.string("kind") ?: "changed",
                        `when` = item.string("when").orEmpty(),
                        before = item.string("before").orEmpty(),
                        after = item.string("after").orEmpty(),
                        check = item.string("check").orEmpty(),
                    )
                }.toList()
            else -> throw SessionRefusal("requirements must be a list of objects.")
        }
}
