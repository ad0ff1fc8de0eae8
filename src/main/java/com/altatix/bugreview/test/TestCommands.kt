/*
 * Decides whether a shell command line runs a test suite by checking it against a fixed list of
 * runner patterns. A match anywhere in the string counts, so a runner that follows other words, as
 * in "cd app && npm test", still qualifies.
 */
package com.altatix.bugreview.test

/**
 * Recognises shell commands that run a project's test suite.
 */
internal object TestCommands {
    /**
     * Tool names must begin the string or follow whitespace, or in some patterns a slash (as in
     * ./gradlew), so a longer word that merely ends in a tool name does not match.
     */
    private val RUNNERS: List<Regex> = listOf(
        Regex("(^|[\\s/])(gradlew?|mvnw?)(\\s|$).*\\b(test|check|integrationTest|verify)\\b"),
        Regex("(^|\\s)(npm|pnpm|yarn|bun)\\s+(run\\s+)?(test|e2e)([\\s:]|$)"),
        Regex("(^|[\\s/])(vitest|jest|mocha|playwright\\s+test|cypress\\s+run|pytest|py\\.test|tox|nox|rspec|phpunit|pest)(\\s|$)"),
        Regex("(^|\\s)node\\s+--test(\\s|$)"),
        Regex("(^|\\s)python3?\\s+-m\\s+(pytest|unittest)(\\s|$)"),
        Regex("(^|\\s)(go|cargo|swift|dotnet|deno|bun|mix|zig)\\s+test(\\s|$)"),
        Regex("(^|\\s)xcodebuild\\s.*\\btest\\b"),
        Regex("(^|\\s)(bundle\\s+exec\\s+)?rake\\s+(test|spec)(\\s|$)"),
    )

    /**
     * An empty command matches no pattern and returns false.
     */
    fun isTest(command: String): Boolean = RUNNERS.any { it.containsMatchIn(command) }
}
