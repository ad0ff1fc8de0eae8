package com.altatix.bugreview

/** Becomes `1 issue` or `3 issues`; a word, not `issues (1)`. */
internal object Words {
    /** `n` and a noun, pluralized: `1 finding` or `3 findings`. */
    fun count(n: Int, noun: String): String = "$n $noun" + if (n == 1) "" else "s"

    /** Items read back as one clause: `a`, `a and b`, `a, b and c`. */
    fun join(parts: List<String>): String =
        if (parts.size <= 1) parts.joinToString("")
        else parts.dropLast(1).joinToString(", ") + " and " + parts.last()
}
