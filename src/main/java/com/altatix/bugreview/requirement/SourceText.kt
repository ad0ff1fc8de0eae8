package com.altatix.bugreview.requirement

/** A source read for the agent: its title and its text. */
data class SourceText(val title: String, val text: String)
