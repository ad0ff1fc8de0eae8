package com.altatix.codereview

/** A step of Code Review that could not be done, and why. */
class CodeReviewException(message: String) : RuntimeException(message)
