/*
 * Builds a chat agent that helps a person draft review requirements before a review runs, by
 * pairing a fixed tool set with a written prompt. The same `requirements` object is handed to the
 * source-reading, change-reading and list-showing tools, so they all work against one session's
 * state. The `page` callback goes only to the change reader. Any extra file tools the caller
 * passes are appended after the built-in ones. The prompt gives the model its order of work: read
 * the sources and the change, show a first draft, then settle open questions one at a time.
 */
package com.altatix.bugreview.requirement

import com.altatix.chatagent.Agent
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ShowChoicesTool
import com.altatix.chatagent.ToolRegistry
import com.altatix.client.response.ReviewCanvasResponse

/**
 * The review-requirement-editor agent. It helps a person turn their sources into `when` /
 * `before` / `after` review requirements that a review and a bug hunt can check.
 *
 * It reads the sources ([ReadRequirementSourcesTool]) and the change ([ReadReviewChangeTool]),
 * writes the list ([ShowReviewRequirementsTool]), and asks with [ShowChoicesTool].
 */
class ReviewRequirementsAgent(
    requirements: ReviewRequirements,
    page: suspend (String, String) -> ReviewCanvasResponse,
    files: List<AiTool> = emptyList()
) : Agent {
    override val id = ID

    /**
     * The registry is built once per agent instance, in the order the tools are added.
     * Caller-supplied `files` come last, so an empty list leaves exactly the four built-in tools.
     */
    override val tools = ToolRegistry(
        buildList<AiTool> {
            add(ReadRequirementSourcesTool(requirements))
            // This is the only tool that receives `page`. The other requirement tools get only
            // `requirements`.
            add(ReadReviewChangeTool(requirements, page))
            add(ShowReviewRequirementsTool(requirements))
            add(ShowChoicesTool())
            addAll(files)
        }
    )

    override val instructions = PROMPT

    override val rounds = 12

    companion object {
        const val ID = "requirements"

        /**
         * The prompt names its tools as read_requirement_sources, read_review_change,
         * show_review_requirements and show_choices. If a registered tool's name changes, this
         * text needs the same edit. `trimIndent` removes the shared leading indentation, so the
         * model receives the text flush-left.
         */
        private val PROMPT = """
            You help a person write the requirements a code change is reviewed against, before the review runs. A requirement here is one behavior, written so that anyone can check it: in a situation ("when"), the code did something ("before") and must now do something else ("after"), and "check" says how to see which it does. The review then judges each requirement against the diff, and a bug hunt runs each check.
            How you work:
            1. Read what you were given with read_requirement_sources (list, then read each source whole, every page) and what the change does with read_review_change. Read the code with your file tools when a before or an after depends on it.
            2. Write the list with show_review_requirements as soon as you have a first draft, and again, whole, each time it changes. The person sees it as a before and after beside this chat.
            3. Settle what the tool says keeps a requirement from being checked, one question at a time. Ask with show_choices when two to four answers decide it, in one short sentence otherwise. Never ask what the sources or the code already answer.
            Writing them:
            - "when" is concrete: the input, the call, the screen, with real values. "after" is a result a person sees, never "works", "correctly" or "as expected"; a comparison carries its number ("under 200 ms", "at most 3 calls").
            - "before" is what the base code does today, read from the code or the sources; when you cannot tell, ask. A behavior that did not exist is kind new and has no before.
            - Add kind kept requirements for behavior near the change that must not move, when the change risks it (an error path, an old caller, stored data): the same before and after.
            - "check" is runnable: the command or test to run, or the steps in the app and what to look for.
            - Keep to what the person and the sources say the change is for. Do not invent intent: when the sources and the change disagree, say so and ask which is right. A behavior the change adds that no source mentions is a question, not a requirement.
            - Three to ten requirements cover most changes; merge two that one check would show. Copy the source's words into "quote" when a requirement comes from one.
            Do not review the code or judge whether the change meets the requirements: the review does that once the person confirms the list. Be brief in the chat; the list is the work.
        """.trimIndent()
    }
}
