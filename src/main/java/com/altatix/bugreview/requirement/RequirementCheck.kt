/*
 * Checks written requirements for missing, duplicate or uncheckable fields and returns one issue
 * per problem, each naming the requirement and the field. issues walks the list once and keeps a
 * set of ids already seen. It runs every field rule on each requirement, so one requirement can
 * yield several issues and one field more than one. The helpers below normalize text, count words
 * and scan it with the regexes at the bottom. An empty list yields no issues.
 */
package com.altatix.bugreview.requirement

import com.altatix.client.response.RequirementIssue
import com.altatix.client.response.ReviewRequirement
import java.util.Locale

/**
 * The structure a requirement has to have.
 *
 * Two kinds of words make it uncheckable: the ones that do not say what happens (works,
 * properly, correctly, nicer) and comparisons without a number (faster, better, more reliable).
 * Each gets an issue naming the requirement, the field and what to write instead.
 */
object RequirementCheck {

    fun issues(requirements: List<ReviewRequirement>): List<RequirementIssue> {
        val issues = mutableListOf<RequirementIssue>()
        val ids = mutableSetOf<String>()

        // A blank id is reported by its one-based position, so the second requirement with no id
        // is "#2".
        requirements.forEachIndexed { at, requirement ->
            val who = requirement.id.ifBlank { "#${at + 1}" }

            when {
                // An invalid id gets a suggestion built from its position and is never added to
                // the seen set, so it is not checked for duplicates.
                !ID.matches(requirement.id) ->
                    issues += RequirementIssue(who, "id", "Name it R and a number, R${at + 1}.")
                // add returns false for an id already seen; upper-casing makes r4 and R4 collide
                // as a duplicate.
                ids.add(requirement.id.uppercase(Locale.ROOT)) -> {}
                else -> issues += RequirementIssue(who, "id",
                    "${requirement.id} is used twice: each requirement has its own number.")
            }

            if (requirement.title.isBlank()) {
                issues += RequirementIssue(who, "title", "Say in a few words what it is about.")
            }

            if (requirement.kind !in ReviewRequirement.KINDS) {
                issues += RequirementIssue(who, "kind", "Its kind is changed, new or kept.")
            }

            if (requirement.`when`.isBlank()) {
                issues += RequirementIssue(who, "when", "Say the situation: the input, the screen or the call it happens in.")
            }

            // Any kind other than "new", including an invalid one, needs a before.
            if (requirement.kind != "new" && requirement.before.isBlank()) {
                issues += RequirementIssue(who, "before",
                    "Say what happens there today, before the change; a behavior that did not exist is a new requirement.")
            }

            if (requirement.after.isBlank()) {
                issues += RequirementIssue(who, "after", "Say what must happen there after the change.")
            }

            // The comparison uses squeeze, so "Shows an error." and "shows an error" count as the
            // same.
            if (requirement.kind == "changed" &&
                requirement.before.isNotBlank() && same(requirement.before, requirement.after)
            ) {
                issues += RequirementIssue(who, "after",
                    "Before and after say the same: a behavior that must not change is a kept requirement.")
            }

            // vague returns null for blank text, so a blank when or after gets only the
            // missing-field issue above.
            vague(requirement.`when`)?.let { issues += RequirementIssue(who, "when", it) }
            vague(requirement.after)?.let { issues += RequirementIssue(who, "after", it) }

            when {
                requirement.check.isBlank() -> issues += RequirementIssue(who, "check",
                    "Say how to see it: a command, a test, or the steps in the app and what to look for.")
                // The three cases are exclusive: "Make sure the upload works." has five words but
                // still matches HOLLOW_CHECK.
                words(requirement.check) < MIN_CHECK_WORDS || HOLLOW_CHECK.containsMatchIn(requirement.check.trim()) ->
                    issues += RequirementIssue(who, "check",
                    "Say what to do and what to look for, so anyone can run it the same way.")
            }
        }

        return issues
    }

    /** Null when the text is blank or says what happens; the sentence to send back when it does not. */
    private fun vague(text: String): String? {
        if (text.isBlank()) return null

        // Only the first unmeasurable match is reported, and it wins over any comparative word in
        // the same text.
        UNMEASURABLE.find(text)?.let {
            return "“${it.value}” does not say what happens: name the result a person would see."
        }

        // A bare "faster" or "more reliable" without a number is a direction, not a threshold.
        if (!DIGIT.containsMatchIn(text)) {
            COMPARATIVE.find(text)?.let {
                return "“${it.value}” needs a number to be checked: how much, how many, how long."
            }
        }

        return null
    }

    private fun same(a: String, b: String): Boolean = squeeze(a) == squeeze(b)

    /**
     * Runs of punctuation and spacing collapse to one space, so "A, b!" becomes "a b".
     */
    private fun squeeze(text: String): String =
        text.lowercase(Locale.ROOT).replace(NON_WORD, " ").trim()

    /**
     * Blank text splits into one empty piece, which the filter drops, giving zero.
     */
    private fun words(text: String): Int = text.trim().split(WHITESPACE).count { it.isNotEmpty() }

    private const val MIN_CHECK_WORDS = 4

    /**
     * Used with matches, so the whole id must fit: R7 and r42 pass, while R0 and R1000 fail.
     */
    private val ID = Regex("R[1-9][0-9]{0,2}", RegexOption.IGNORE_CASE)

    private val DIGIT = Regex("\\d")
    private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")
    private val WHITESPACE = Regex("\\s+")

    private val UNMEASURABLE = Regex(
        "\\b(works?|working|properly|correctly|as expected|as intended|appropriate(ly)?|" +
            "seamless(ly)?|user[- ]friendly|intuitive(ly)?|robust(ly)?|nicer|cleaner|etc\\.?|" +
            "and so on|handles? (it|errors|edge cases)( gracefully)?|gracefully)\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Word boundaries mean "faster" matches but "fastest" does not.
     */
    private val COMPARATIVE = Regex(
        "\\b(fast(er)?|quick(er|ly)?|slow(er)?|efficient(ly)?|better|improved?|reduced?|" +
            "increased?|more reliable|less|smaller|larger|responsive|scalable|performant)\\b",
        RegexOption.IGNORE_CASE,
    )

    /** A check instructing a human instead of saying what to observe. */
    private val HOLLOW_CHECK = Regex(
        "^(test|verify|check|confirm|make sure|ensure)\\b.{0,20}\\b(it|this|that|manually|works?)\\.?$",
        RegexOption.IGNORE_CASE,
    )
}
