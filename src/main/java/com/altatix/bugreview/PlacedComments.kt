package com.altatix.bugreview

import com.altatix.client.response.CanvasComment

/**
 * Review comments separated by where they belong: each under the change
 * it targets, and the rest kept apart.
 */
data class PlacedComments(val byChange: Map<Int, List<CanvasComment>>, val elsewhere: List<CanvasComment>)
