package com.altatix.bugreview.loop

import com.altatix.ai.session.SessionRefusal
import com.altatix.chatagent.string
import tools.jackson.databind.JsonNode

/**
 * Works out what a review is a review OF.
 *
 * The rule, in order:
 *  1. the reviewer named a base (and maybe a head) — use it;
 *  2. a code-review session is open — use its range;
 *  3. the app can suggest work to review — use that range;
 *  4. otherwise there is nothing to review, which this throws as a refusal.
 *
 * Naming a head without a base is refused.
 */
class ReviewTargets(
    /** Supplies the open code-review session's range; null when none is open. */
    private val focus: ReviewFocus,
    /** The folder WTFCode has open, or null when none is. */
    private val folder: () -> String?,
    /** The app's suggested range to review, or null when there is none. */
    private val suggested: suspend () -> Pair<String, String>?,
) {
    /**
     * Resolves the target from the tool's own arguments (`base` / `head`, both optional).
     *
     * @throws SessionRefusal when there is no folder, when only a head was given,
     *   or when there is nothing to review
     */
    suspend fun of(args: JsonNode): ReviewTarget {
        // Blank or whitespace-only arguments count as not given, so a blank base falls through to
        // the open session.
        val base = string(args, "base")?.trim()?.ifEmpty { null }
        val head = string(args, "head")?.trim()?.ifEmpty { null }
        // The folder is required even when both refs were given, so naming a range never avoids
        // this refusal.
        val root = folder()
            ?: throw SessionRefusal(
                "No folder is open in WTFCode, so there is no review to read.",
            )

        // The reviewer's own words always win.
        if (base != null) {
            if (head != null) {
                return ReviewTarget(base, head, ReviewTarget.GIVEN)
            }
            // A missing head is taken from the suggested range, else HEAD.
            return ReviewTarget(base, suggested()?.second ?: "HEAD", ReviewTarget.GIVEN)
        }
        // This is checked before the open session, so a lone head is refused even when a session
        // could supply the base.
        if (head != null) {
            throw SessionRefusal(
                "A head was given without a base. Give both, or neither for the " +
                    "range open in Code Review.",
            )
        }

        // An open session's range wins over the suggested one.
        focus.of(root)?.let { return it }

        val proposed = suggested()
            ?: throw SessionRefusal(
                "There is nothing to review: one commit and no uncommitted changes. " +
                    "Name a base and a head.",
            )
        return ReviewTarget(proposed.first, proposed.second, ReviewTarget.SUGGESTED)
    }
}
