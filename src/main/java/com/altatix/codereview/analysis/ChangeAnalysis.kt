package com.altatix.codereview.analysis

import com.altatix.client.response.StaticAnalysisResponse

/** Runs the analyzers on a change. */
interface ChangeAnalysis {
    /** What the analyzers found on `base..head`; a [com.altatix.codereview.CodeReviewException] when none could run. */
    suspend fun analysis(base: String, head: String): StaticAnalysisResponse
}
