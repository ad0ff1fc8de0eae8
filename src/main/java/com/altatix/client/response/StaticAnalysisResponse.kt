package com.altatix.client.response

/** What the analyzers ran on a range and found. */
data class StaticAnalysisResponse(
    val ran: List<String>,
    val failed: List<String>,
    val notes: List<String>,
    val muted: Int,
    val files: Int,
    val millis: Long,
    val triageModel: String?,
    val triageNotes: List<String>,
    val findings: List<StaticFindingResponse>,
)

/** One analyzer finding, with the triage's [verdict] once judged. */
data class StaticFindingResponse(
    val analyzer: String,
    val rule: String,
    val file: String,
    val side: String,
    val line: Int,
    val title: String,
    val message: String,
    val severity: String,
    val verdict: String?,
    val why: String?,
    val whyLine: Int?,
)
