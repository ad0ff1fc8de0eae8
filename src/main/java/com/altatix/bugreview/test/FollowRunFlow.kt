package com.altatix.bugreview.test

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Re-emits the same [run] on every tick of [source]. */
internal class FollowRunFlow(
    private val source: Flow<Number>,
    private val run: TestRun,
) : Flow<TestRun> {

    override suspend fun collect(collector: FlowCollector<TestRun>) {
        source.collect {
            // The tick's value never changes what is emitted; each tick re-sends the one run given
            // at construction.
            collector.emit(run)
        }
    }
}
