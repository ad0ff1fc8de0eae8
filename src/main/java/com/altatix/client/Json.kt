package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/** The one JSON mapper of the client's requests and responses. */
object Json {
    /** Reads and writes Kotlin data classes; a field left out takes its default. */
    val mapper: JsonMapper = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()

    /** [value] as JSON text. */
    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
