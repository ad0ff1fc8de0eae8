package com.altatix.bugreview.test

import com.altatix.client.request.AgentSendRequest
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ConverseWork(
    private val first: String,
    private val run: TestRun,
    private val testAgents: TestAgents,
    private val session: String,
) {
    suspend fun execute(scope: CoroutineScope) {
        // Turns waiting to run.  The first turn runs immediately; once the review's claims are
        // here, a follow-up turn about them is queued.
        val turns = Channel<String>(Channel.UNLIMITED).apply { send(first) }
        val guard = Mutex()
        val running = Ref.BooleanRef().apply { element = true }
        val gotClaims = Ref.BooleanRef()
        val said = mutableListOf<String>()

        val agentLog = AgentLog(run.log) { said += it }
        val claims = scope.async { ReviewClaimsSource(testAgents, run)(this) }
        // The lock keeps the end-of-turn check from closing the channel between marking the
        // claims as arrived and queuing their follow-up turn.
        scope.launch { ConverseClaimsTurn(claims, guard, gotClaims, run, running, turns, testAgents, session)(this) }

        for (turn in turns) {
            run.state = "testing"
            testAgents.agents.follow(turn, null).collect(AgentEventCollector(agentLog))

            // Hand what the turn said over to the run's record.
            val saidNow = said.toList().also { said.clear() }
            testAgents.record(run, saidNow)

            // The turn is over: stop once the claims were handled and nothing is queued,
            // otherwise wait for the claims.
            guard.withLock {
                running.element = false
                // The loop ends only here, once the claims have arrived and their follow-up turn
                // has been queued and run.
                if (gotClaims.element && turns.isEmpty) {
                    turns.close()
                } else if (!gotClaims.element) {
                    run.state = "waiting"
                    run.log.add("info", "Waiting for the review's claims.")
                }
            }
        }
        claims.cancel()
    }
}

/** Sends [text] as a new turn of the session and queues the turn to be followed. */
internal suspend fun startTurn(
    testAgents: TestAgents,
    session: String,
    run: TestRun,
    running: Ref.BooleanRef,
    turns: Channel<String>,
    text: String,
) {
    val turn = testAgents.agents.send(AgentSendRequest(session, run.request.provider, text)).second
    running.element = true
    turns.send(turn)
}
