package com.altatix.bugreview.test

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Follows one entry in a flow of runs keyed by agent: for every map from [source] it emits the run
 * under [key], or null when that key has no run.
 */
internal class FollowKeyFlow(
    private val source: Flow<Map<String, TestRun>>,
    private val key: String,
) : Flow<TestRun?> {

    override suspend fun collect(collector: FlowCollector<TestRun?>) {
        // Emits once per map from the source, so the same run or null can repeat; no distinct
        // filter is applied.
        source.collect { map -> collector.emit(map[key]) }
    }
}
