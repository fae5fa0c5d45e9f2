package com.renmefen.mobile.data

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

/**
 * Accepts numeric doubles as well as JSON strings parsed leniently as numbers.
 * Any other token is skipped and read as null.
 */
class FlexibleDoubleAdapter {
    @FlexibleDouble
    @FromJson
    fun fromJson(reader: JsonReader): Double? = when (reader.peek()) {
        JsonReader.Token.NUMBER -> reader.nextDouble()
        JsonReader.Token.STRING -> parseLenientNumber(reader.nextString())
        // The null token must be consumed, or the reader stays positioned on it.
        JsonReader.Token.NULL -> { reader.nextNull<Double>(); null }
        else -> { reader.skipValue(); null }
    }

    @ToJson
    fun toJson(writer: JsonWriter, @FlexibleDouble value: Double?) {
        if (value == null) writer.nullValue() else writer.value(value)
    }
}
