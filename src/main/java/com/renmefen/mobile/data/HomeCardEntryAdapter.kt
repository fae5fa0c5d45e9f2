/*
 * Peeks the next token to pick a branch. A string becomes an id-only entry, and an object is
 * walked field by field. Null or any other token yields null after the value is consumed, so the
 * reader stays aligned. Writing mirrors this and emits a bare string when key and config are both
 * absent, so those entries keep the short form.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.Types

/**
 * Converts a card entry between its JSON forms: bare string or object.
 * `config` stays a raw `Map<String, Any>`. An unknown shape, or an object
 * without an id, decodes to null.
 */
class HomeCardEntryAdapter {

    /**
     * Built from a plain Moshi instance, so nested config values decode as standard maps, lists,
     * strings, doubles and booleans.
     */
    private val configAdapter: JsonAdapter<Map<String, Any?>> =
        Moshi.Builder().build().adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
        )

    @FromJson
    fun fromJson(reader: JsonReader): HomeCardEntry? = when (reader.peek()) {
        JsonReader.Token.STRING -> HomeCardEntry.simple(reader.nextString())
        JsonReader.Token.BEGIN_OBJECT -> {
            var id: String? = null
            var key: String? = null
            var config: Map<String, Any?>? = null
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "id" -> id = reader.nextString()
                    "key" -> key = if (reader.peek() == JsonReader.Token.NULL) {
                        reader.nextNull<Unit>()
                        null
                    } else {
                        reader.nextString()
                    }
                    "config" -> config = if (reader.peek() == JsonReader.Token.NULL) {
                        reader.nextNull<Unit>()
                        null
                    } else {
                        configAdapter.fromJson(reader)
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // An object lacking "id" is dropped even though its other fields were read, and a
            // repeated "id" keeps the last value.
            id?.let { HomeCardEntry(it, key, config) }
        }
        JsonReader.Token.NULL -> {
            reader.nextNull<Unit>()
            null
        }
        else -> {
            // Unknown shape: skip rather than crash.
            reader.skipValue()
            null
        }
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: HomeCardEntry?) {
        if (value == null) {
            writer.nullValue(); return
        }
        if (value.key == null && value.config == null) {
            writer.value(value.id)
            return
        }
        writer.beginObject()
        writer.name("id").value(value.id)
        value.key?.let { writer.name("key").value(it) }
        // The object form always writes "config", as null when absent, but omits a null key. For
        // example, id "a" with key "b" gives {"id":"a","key":"b","config":null}.
        writer.name("config")
        if (value.config == null) {
            writer.nullValue()
        } else {
            configAdapter.toJson(writer, value.config)
        }
        writer.endObject()
    }
}
