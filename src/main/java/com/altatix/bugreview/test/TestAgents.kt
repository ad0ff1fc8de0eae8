package com.altatix.bugreview.test

import com.altatix.agent.AgentManager
import com.altatix.bugreview.BugReview
import com.altatix.bugreview.ConfirmBrief
import com.altatix.bugreview.requirement.RequirementResults
import com.altatix.bugreview.requirement.ReviewRequirementException
import com.altatix.bugreview.requirement.ReviewRequirements
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.ReviewTestRequest
import com.altatix.client.response.ReviewRequirement
import com.altatix.client.response.ReviewTestResponse
import com.altatix.codereview.draft.ReviewDrafts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.coroutineScope

/**
 * Runs test agents on a review range, one per (repo root, base, head) at a time.
 */
class TestAgents(
    internal val agents: AgentManager,
    private val drafts: ReviewDrafts,
    private val review: BugReview,
    private val switchTo: suspend (String) -> String?,
    private val root: () -> String?,
    private val defaultProvider: () -> String?,
    private val scope: CoroutineScope,
    internal val pushEveryMs: Long = 250,
    /** Where each requirement's run is kept. */
    private val requirements: ReviewRequirements? = null,
) {

    private val runs = MutableStateFlow<Map<String, TestRun>>(emptyMap())

    /** Start testing head. A run already going for the same range is stopped first. */
    suspend fun start(request: ReviewTestRequest): ReviewTestResponse {
        val key = key(request.base, request.head)
        // A request without a provider takes defaultProvider(), and "claude" when that is null
        // too; the copy, not the caller's request, is what the run keeps.
        val run = TestRun(request.copy(provider = request.provider ?: defaultProvider() ?: "claude"))
        var replaced: TestRun? = null
        // The swap happens inside update so two starts for one key cannot both miss each other's
        // run; update may retry the lambda, so replaced is set from the last attempt only.
        runs.update { current ->
            replaced = current[key]
            current + (key to run)
        }
        // The old run is stopped only after the new one is in the map, so follow switches straight
        // to the new run.
        replaced?.let { stopRun(it) }

        run.work = scope.launch { work(run) }
        return run.response()
    }

    /** Stop what is running and keep the log so far. Idempotent. */
    suspend fun stop(base: String, head: String): ReviewTestResponse {
        val run = runs.value[key(base, head)] ?: return ReviewTestResponse()
        stopRun(run)
        return run.response()
    }

    fun current(base: String, head: String): ReviewTestResponse =
        runs.value[key(base, head)]?.response() ?: ReviewTestResponse()

    /** Everything the run's response can change in, one value at a time. */
    fun follow(base: String, head: String): Flow<ReviewTestResponse> = flow {
        val key = key(base, head)
        var sentRun: TestRun? = null
        var sent = -1
        // distinctUntilChanged on the map entry lets flatMapLatest restart only when the run for
        // this key is replaced or removed, not on every change to other keys.
        runs.map { it[key] }
            .distinctUntilChanged()
            .flatMapLatest { run ->
                if (run == null) flowOf<Pair<TestRun?, Int>>(null to 0)
                else run.changes.map { run to it.toInt() }
            }
            // Only the latest value matters while the last push waits out pushEveryMs.
            .conflate()
            .collect { (run, revision) ->
                if (run === sentRun && revision == sent) return@collect
                sentRun = run
                sent = revision
                emit(run?.response() ?: ReviewTestResponse())
                // The delay sits inside collect, so at most one push per pushEveryMs; conflate
                // above keeps only the newest value meanwhile.
                delay(pushEveryMs)
            }
    }

    private suspend fun stopRun(run: TestRun) {
        // Cancelling the work first, and waiting for it to end, keeps it from writing state after
        // this method marks the run ended.
        run.work?.cancelAndJoin()
        run.sessionId?.let { session ->
            // A failed stop of the agent still ends the run.
            runCatching { agents.stop(session) }
        }
        // A run that already ended or failed has kept its log in work, so it is not kept twice or
        // relabelled.
        if (run.state == "ended" || run.state == "failed") return
        run.log.add("info", "Stopped.")
        run.state = "ended"
        keepRuns(run)
    }

    /** Saves the run's log in whatever state it ended. NonCancellable so a cancelled run
     *  still saves it. */
    private suspend fun keepRuns(run: TestRun) = withContext(NonCancellable) {
        runCatching { drafts.tested(run.request.base, run.request.head, run.state, run.log.all()) }
            .onFailure { System.err.println(
                "Test agent's log not kept: ${it::class.simpleName}: ${it.message}" ) }
    }

    private suspend fun work(run: TestRun) {
        val base = run.request.base
        val head = run.request.head
        val log = run.log
        try {
            val checkedOut = checkOut(run)
            val requirementsToVerify = confirmed(base, head)
            if (requirementsToVerify.isNotEmpty()) log.add("info",
                "The test agent verifies the ${requirementsToVerify.size} requirement" +
                        "${if (requirementsToVerify.size == 1) "" else "s"} first")
            val opening = TestBrief.opening(base, head, checkedOut, requirementsToVerify)
            val send = AgentSendRequest(
                null,
                run.request.provider,
                opening,
                run.request.model,
                run.request.effort,
                run.request.mode,
            )
            // The first send opens a new session (null id); later sends reuse sessionId, which
            // stopRun needs to stop the agent.
            val (sessionId, first) = agents.send(send, prefix = "review-test")
            run.sessionId = sessionId
            run.state = "testing"

            log.add(
                "start",
                "Test agent started: ${run.request.provider}" +
                        (run.request.model?.let { " · $it" } ?: "") +
                        ", testing ${TestBrief.range(base, head)}",
            )
            converse(run, sessionId, first)

            // converse does not set "failed", so this guard keeps "ended" from overwriting a
            // failure set elsewhere during the run.
            if (run.state != "failed") {
                log.add("done", "The test agent finished.")
                run.state = "ended"
            }
        } catch (e: CancellationException) {
            // The run was stopped; stopRun keeps the log, the cancellation must go on.
            throw e
        } catch (e: Exception) {
            // A blank or missing message falls back to the fixed text, so run.error is never
            // blank.
            val message = e.message?.takeIf { it.isNotBlank() } ?: "The test agent could not start."
            log.add("failed", message)
            run.error = message
            run.state = "failed"
        }
        // Reached after success or an ordinary failure; a cancelled run skips this and relies on
        // stopRun to keep the log.
        keepRuns(run)
    }

    /** The confirmed requirements to verify first; none without a store or when it fails. */
    private suspend fun confirmed(base: String, head: String): List<ReviewRequirement> =
        try {
            // A store that throws ReviewRequirementException is treated like no store; other
            // exceptions go on to work's failure path.
            requirements?.confirmed(base, head).orEmpty()
        } catch (_: ReviewRequirementException) {
            emptyList()
        }

    /** Keeps the requirement results found in what the agent said. */
    internal suspend fun record(run: TestRun, said: List<String>) {
        val requirements = requirements ?: return
        val results = said.flatMap { RequirementResults.of(it) }
        // With nothing parsed, nothing is sent to the store and nothing is logged.
        if (results.isEmpty()) return
        try {
            val kept = requirements.ran(run.request.base, run.request.head, results).runs
            val failed = kept.count { it.result == "failed" }
            run.log.add("info",
                "Kept the runs of ${kept.size} requirement" +
                    "${if (kept.size == 1) "" else "s"}" +
                    if (failed > 0) ": $failed failed" else "")
        } catch (e: ReviewRequirementException) {
            run.log.add("info", "The requirements' runs were not kept: ${e.message}")
        }
    }

    /** Move the tree to the branch once; a failed switch tests what is checked out, loudly. */
    private suspend fun checkOut(run: TestRun): String? {
        val head = run.request.head
        // A blank head or "WORKTREE" means the working tree as it is, so no switch is tried.
        if (head.isBlank() || head == "WORKTREE") return null
        return try {
            // switchTo returns null when head is no branch; the log then says what is tested
            // instead.
            val branch = switchTo(head)
            run.log.add(
                "info",
                if (branch != null) "Checked out $branch"
                else "$head is no branch here; testing what is checked out",
            )
            branch
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Git's own message is shown; the run goes on with what is checked out.
            val reason = e.message ?: "Git refused"
            run.log.add(
                "info",
                "Could not check out $head ($reason); testing what is checked out",
            )
            null
        }
    }

    /** Keeps the results in the agent's first answer and, once the review is in, has it
     *  test the review's claims too. */
    private suspend fun converse(run: TestRun, session: String, first: String) {
        coroutineScope {
            record(run, listOf(first))
            // When the review gives no claim list, the session ends after the first answer with no
            // second send.
            val claims = claimsOnceReviewed(run) ?: return@coroutineScope
            val (_, reply) = agents.send(
                AgentSendRequest(
                    session,
                    run.request.provider,
                    claims,
                    run.request.model,
                    run.request.effort,
                    run.request.mode,
                ),
                prefix = "review-test",
            )
            record(run, listOf(reply))
        }
    }

    /** Waits for the range's review, then briefs its claims; null when there is no list. */
    internal suspend fun claimsOnceReviewed(run: TestRun): String? {
        val base = run.request.base
        val head = run.request.head
        // Suspends until a draft for this range reports reviewed; a stop cancels it here.
        drafts.follow(base, head).first { it.reviewed }
        val canvas = review.canvas(base, head) ?: return null
        val brief = ConfirmBrief.of(base, head, canvas.stories, canvas.comments)
        val list = brief.list ?: return null
        return TestBrief.claims(base, head, brief.claims, list)
    }

    /**
     * The repo root is part of the key, so the same base and head in two roots run apart; a null
     * root becomes an empty prefix.
     */
    private fun key(base: String, head: String): String = "${root() ?: ""}|$base|$head"

}
