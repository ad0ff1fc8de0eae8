package com.altatix.bugreview.test

import com.altatix.bugreview.requirement.RequirementResults
import com.altatix.client.response.ReviewRequirement

/** The prompts that steer a test agent. */
object TestBrief {

  /** Names the review under test in the words the agent and the reviewer both use. */
  fun range(base: String, head: String): String =
    if (head == "WORKTREE") "the uncommitted changes against `$base`"
    else "the change from `$base` to `$head`"

  /**
   * What grounds the agent before the claims arrive: what it is testing, whether it may trust the
   * files on disk, and how this project checks its own work. [branch] is the branch that was checked
   * out so the change is what sits on disk; null when the head is not a branch.
   *
   * [requirements] says what this change is for; when there are any, checking them is the agent's
   * first job.
   */
  fun opening(
    base: String,
    head: String,
    branch: String?,
    requirements: List<ReviewRequirement> = emptyList(),
  ): String = buildString {
    // The range wording matches the one used in claims, so both prompts name the review the same
    // way.
    appendLine(
      "You are the test agent of a code review in this folder. The change under review is ${range(base, head)}."
    )
    when {
      // WORKTREE is tested before branch, so a branch name is ignored when the review is of
      // uncommitted changes.
      head == "WORKTREE" -> appendLine("It is the folder as it is on disk now.")
      // A branch checkout puts the change on disk; with no branch the agent must check the disk
      // itself.
      branch != null -> appendLine("I checked out `$branch`, so the files on disk are that change.")
      else ->
        appendLine(
          "`$head` is no branch here, so nothing was checked out: before you test, check that what is on disk has the change, and say so if it does not."
        )
    }
    appendLine(
      "A reviewer agent is auditing it at the same time. When it finishes I will send you its claims, numbered, many with evidence: how to break it, the lines it fails through, what should happen and what does, and how to prove it."
    )
    appendLine()
    if (requirements.isNotEmpty()) {
      appendLine(
        "Your first job: verify that the change does what it was made for. These are its requirements, as the person who asked for it confirmed them. For each one, make its situation happen and run its check (with the project's own tests, a test you write, or the app itself), and see whether the result is what \"After\" says (for a kept one, that the behavior is still what it was)."
      )
      for (r in requirements) {
        appendLine()
        appendLine("${r.id} (${r.kind}): ${r.title}")
        appendLine("  When: ${r.`when`}")
        // A "new" requirement has no before state, and a "kept" one has no after: kept shows its
        // before as what must stay, new shows only After.
        if (r.kind != "new") {
          appendLine(if (r.kind == "kept") "  Must stay: ${r.before}" else "  Before: ${r.before}")
        }
        if (r.kind != "kept") {
          appendLine("  After: ${r.after}")
        }
        appendLine("  Check: ${r.check}")
      }
      appendLine()
      appendLine(
        "When you have checked them, end that message with this block, one entry per requirement, so the review shows each result (result is passed, failed or not_reached; detail says what you saw, or why you could not run it):"
      )
      // The fence label lets the agent's reply be picked out as a machine-readable block, one JSON
      // entry per requirement.
      appendLine("```${RequirementResults.TAG}")
      // The sample block borrows the first requirement's id; this is safe because this branch only
      // runs when the list is not empty.
      appendLine(
        "[{\"id\": \"${requirements.first().id}\", \"result\": \"passed\", \"command\": \"the command you ran\", \"detail\": \"what you saw\"}]"
      )
      appendLine("```")
      appendLine()
      // With requirements, open testing comes second, after the requirement checks; the else
      // branch gives the same guidance as the only task.
      appendLine(
        "Then, until the claims arrive, find out whether the rest of the change works, the way its developers would: you decide what to run. Read how this project tests itself (its README, build files, package scripts, CI configuration) and run from the terminal what tells you most about this change: its unit tests, integration tests, a build, the app itself, whatever it needs. Say what you ran and how it ended: the command, how many passed and failed, and each failure with its file and line."
      )
    } else {
      appendLine(
        "Until then, find out whether the change works, the way its developers would: you decide what to run. Read how this project tests itself (its README, build files, package scripts, CI configuration) and run from the terminal what tells you most about this change: its unit tests, integration tests, a build, the app itself, whatever it needs. Say what you ran and how it ended: the command, how many passed and failed, and each failure with its file and line."
      )
    }
    appendLine()
    appendLine(
      "When the claims arrive, for each number: decide how to show it (a test with the project's own framework beside the tests it belongs with, or running what is already there), run it, and say whether the claim is proven (it fails on this change), held (it works), or not reached, and why."
    )
    appendLine()
    appendLine("Rules:")
    appendLine("- Never change code that is not a test. Keep the tests you write.")
    appendLine(
      "- Use the project's own commands. Start a database or a service only the way the project does (its scripts, its docker compose)."
    )
    appendLine(
      "- A command that fails is a finding, not the end: read why, fix your test or your command, and go on."
    )
    appendLine(
      "- At the end, list each claim number with proven, held or not reached, the test file, and the command that ran it."
    )
    // append, not appendLine, so the prompt ends without a trailing newline.
    append("- Talk to me in short, plain sentences.")
  }

  /** Hands over the claims once the review has finished. [count] is how many there are. */
  fun claims(base: String, head: String, count: Int, claims: String): String =
    "The review of ${range(base, head)} has finished. Here are its claims, numbered 1 to $count. Prove or disprove each as I described: you decide how, run it from the terminal, and say proven, held or not reached.\n$claims"
}
