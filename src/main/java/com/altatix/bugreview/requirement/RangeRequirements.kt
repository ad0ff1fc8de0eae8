package com.altatix.bugreview.requirement

import com.altatix.client.response.RequirementRunResponse
import com.altatix.client.response.ReviewRequirement

/**
 * Everything requirement-related for one (base, head) diff range: the stored
 * sources, the requirements, and the run history.
 *
 * [base] / [head] identify the range these requirements belong to. Empty
 * strings mean the range is not set.
 *
 * [updatedAt] is an epoch-millis timestamp, null when not known.
 */
data class RangeRequirements(
    val base: String = "",
    val head: String = "",
    val state: String = "none",
    val sources: List<StoredSource> = emptyList(),
    val requirements: List<ReviewRequirement> = emptyList(),
    val updatedAt: Long? = null,
    val runs: List<RequirementRunResponse> = emptyList(),
)
