// The example: wires the module's real classes on the stand-ins of stubs/ and prints the canvas
// of a range, then what review_status and review_comments answer a coding agent.
package com.altatix.example

import com.altatix.ai.agent.ToolCall
import com.altatix.bugreview.DefaultBugReview
import com.altatix.bugreview.loop.ReviewFocus
import com.altatix.bugreview.loop.ReviewLoopTools
import com.altatix.bugreview.loop.ReviewTargets
import com.altatix.bugreview.requirement.ReviewRequirements
import com.altatix.bugreview.requirement.ReviewRequirementsAgent
import com.altatix.bugreview.test.TestAgents
import com.altatix.client.Json
import com.altatix.stubs.FileChangeAnalysis
import com.altatix.stubs.FileChangeBriefing
import com.altatix.stubs.FileRequirementSourceReader
import com.altatix.stubs.FileReviewDrafts
import com.altatix.stubs.PrintingNotifier
import com.altatix.stubs.ShellAgentManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** Arguments: a project folder, a data folder, a base and a head. */
fun main(args: Array<String>) = runBlocking {
    // Exactly four arguments, in this order; anything else stops before any file is read.
    require(args.size == 4) { "Give a project folder, a data folder, a base and a head." }
    val project = Path.of(args[0]).toAbsolutePath().normalize()
    val data = Path.of(args[1]).toAbsolutePath().normalize()
    val (base, head) = args[2] to args[3]

    val drafts = FileReviewDrafts(data)
    val requirements = ReviewRequirements(Files.createTempDirectory("bugreview"), { project }, FileRequirementSourceReader(data))
    val review = DefaultBugReview(FileChangeBriefing(data), FileChangeAnalysis(data), drafts, requirements)
    val focus = ReviewFocus()
    val targets = ReviewTargets(focus, { project.toString() }, { null })
    val tools = ReviewLoopTools.all(drafts, requirements, targets, PrintingNotifier(), { project.toString() })
    ReviewRequirementsAgent(requirements, { b, h -> review.canvas(b, h)!! })
    TestAgents(ShellAgentManager("cat", project), drafts, review, { null }, { project.toString() }, { "shell" }, this, requirements = requirements)

    // The person opens the range in Code Review.
    focus.saw(project.toString(), base, head)
    // Done before the tool calls below, which answer about the range that is open.
    requirements.open(base, head)

    // Jackson writes a null canvas as the text null rather than failing.
    println(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(review.canvas(base, head)))
    // An empty object: both tools below are called with no arguments.
    val noArguments = ToolCall(Json.mapper.createObjectNode())
    for (name in listOf("review_status", "review_comments")) {
        // first throws NoSuchElementException when no tool has that name, so a renamed tool stops
        // the example.
        println("\n== $name\n" + tools.first { it.name == name }.call(noArguments).text)
    }
}
