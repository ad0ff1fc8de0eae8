/*
 * Emits the run again each time its changes flow emits, or a single null when there is no run.
 */
package com.altatix.bugreview.test

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

internal suspend fun FlowCollector<TestRun?>.followFlatMapLatest(run: TestRun?) =
    emitAll(run?.changes?.map { run } ?: flowOf(null))
