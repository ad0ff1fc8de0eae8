/*
 * Gathers the review-loop agent tools into a single list, sharing one ReviewDrafts, ReviewTargets
 * and ReviewRequirements across them.
 */
package com.altatix.bugreview.loop

import com.altatix.ai.agent.AgentTool
import com.altatix.bugreview.requirement.ReviewRequirements
import com.altatix.codereview.draft.ReviewDrafts
import com.altatix.notification.Notifier

/** The tool set for the review loop. */
public object ReviewLoopTools {
    /**
     * The folder lambda is passed along unevaluated, and only the proposal tool receives it.
     */
    public fun all(
        drafts: ReviewDrafts,
        requirements: ReviewRequirements,
        targets: ReviewTargets,
        notifier: Notifier,
        folder: () -> String,
    ): List<AgentTool> =
        listOf(
            ReviewCommentsTool(drafts, targets),
            ReviewStatusTool(drafts, requirements, targets),
            ProposeRequirementsTool(requirements, targets, notifier, folder),
        )
}
