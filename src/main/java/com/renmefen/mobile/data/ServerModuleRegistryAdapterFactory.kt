/*
 * Wraps Moshi's usual adapter for ServerModuleRegistry so that a registry it cannot read comes out
 * as null instead of failing the whole response. The value is parsed from a peeked copy, and any
 * failure is logged with its JSON path. The real reader then skips the value. Writing is passed
 * unchanged to the delegate.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

/**
 * Registre des modules tolérant : un registre illisible est lu comme absent (null, noté via
 * [TolerantJsonLog]) ; la config reste utilisable et [ServerModuleMerge] repart de l'ordre embarqué.
 */
object ServerModuleRegistryAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (annotations.isNotEmpty() || type != ServerModuleRegistry::class.java) return null
        // nextAdapter skips this factory, so this is the adapter Moshi would otherwise have used;
        // calling moshi.adapter here would return this factory's adapter again.
        val delegate: JsonAdapter<Any?> = moshi.nextAdapter(this, type, annotations)
        return object : JsonAdapter<Any>() {
            override fun fromJson(reader: JsonReader): Any? {
                // The path is captured before anything is consumed, so the log entry points at the
                // registry itself.
                val at = reader.path
                val b = reader.peekJson()
                val v = try { delegate.fromJson(b) } catch (e: RuntimeException) {
                    TolerantJsonLog.note(at, "registre des modules illisible ignoré (${e.message?.take(80)})")
                    null
                } finally { b.close() }
                // Parsing happened on the copy, so the real reader is still in front of the value
                // whether parsing worked or threw; skipping here moves it past the value in both
                // cases.
                reader.skipValue()
                return v
            }
            override fun toJson(writer: JsonWriter, value: Any?) {
                delegate.toJson(writer, value)
            }
            override fun toString() = "ServerModuleRegistry($delegate)"
        }
    }
}
