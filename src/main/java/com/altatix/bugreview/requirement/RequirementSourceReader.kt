package com.altatix.bugreview.requirement

import com.altatix.client.response.RequirementSessionResponse

/** Reads the sources a requirement session is written from. */
interface RequirementSourceReader {
    /**
     * Null when the pull request cannot be read, as the NONE reader returns for every number.
     */
    suspend fun pull(number: Int): SourceText?
    suspend fun session(id: String): SourceText?

    /** The sessions this reader can offer; none by default. */
    suspend fun sessions(): List<RequirementSessionResponse> = emptyList()

    companion object {
        // A reader with no sources: every lookup is null and the inherited sessions() gives an
        // empty list.
        val NONE = object : RequirementSourceReader {
            override suspend fun pull(number: Int): SourceText? = null
            override suspend fun session(id: String): SourceText? = null
        }
    }
}
