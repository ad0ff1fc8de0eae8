package com.altatix.bugreview.requirement

/** Thrown when a requirement-session request fails, carrying its status and message. */
class ReviewRequirementException(val status: Int, override val message: String) : RuntimeException(message)
