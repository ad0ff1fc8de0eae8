/*
 * Waits once for the claims text, then does all further work while holding the mutex. It first
 * marks delivery and then chooses a path from the text and the running flag. A null text only
 * logs, and it closes the turn channel when no turn runs. Any other text sets run.claims and is
 * then either steered into the running session or passed to startTurn. The flags are Ref holders,
 * so each change made here is visible to whoever passed them in.
 */
package com.altatix.bugreview.test

import com.altatix.client.request.AgentSteerRequest
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Waits for the review's claims and hands them to the test agent: steered into the running turn,
 * or as a new turn when none runs or steering fails. Without claims the turn channel is closed
 * unless a turn is still running.
 */
internal class ConverseClaimsTurn(
    private val claims: Deferred<String?>,
    private val lock: Mutex,
    private val delivered: Ref.BooleanRef,
    private val run: TestRun,
    private val running: Ref.BooleanRef,
    private val turns: Channel<String>,
    private val agents: TestAgents,
    private val session: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val text = claims.await()
        // Setting delivered and reading running inside one lock region keeps the two consistent
        // for any code that takes the same Mutex.
        lock.withLock {
            delivered.element = true
            when (text) {
                null -> {
                    run.log.add(
                        "info",
                        "The review made no claim a test could show; the test agent goes on with the project's tests.",
                    )
                    if (!running.element) turns.close()
                }
                else -> {
                    run.claims = true
                    if (running.element) {
                        try {
                            agents.agents.steer(AgentSteerRequest(session, text))
                            run.log.add("claims", "Handed the review's claims to the test agent while it works.")
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            run.log.add("claims", "Handed the review's claims to the test agent.")
                            startTurn(agents, session, run, running, turns, text)
                        }
                    } else {
                        run.log.add("claims", "Handed the review's claims to the test agent.")
                        startTurn(agents, session, run, running, turns, text)
                    }
                }
            }
        }
    }
}
