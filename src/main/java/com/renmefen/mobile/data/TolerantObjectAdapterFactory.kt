package com.renmefen.mobile.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * Objets tolérants (classes de l'application sans annotation) : un tableau (objet vide
 * sérialisé `[]`) ou une valeur seule reçus à la place d'un objet donnent null, noté via
 * [TolerantJsonLog], au lieu de faire échouer toute la réponse.
 */
object TolerantObjectAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (annotations.isNotEmpty()) return null
        val raw = Types.getRawType(type)
        if (!raw.name.startsWith("com.renmefen.") || raw.isEnum || raw.isInterface) return null
        val delegate: JsonAdapter<Any?> = moshi.nextAdapter(this, type, annotations)
        return object : JsonAdapter<Any>() {
            override fun fromJson(reader: JsonReader): Any? = when (reader.peek()) {
                JsonReader.Token.BEGIN_OBJECT, JsonReader.Token.NULL -> delegate.fromJson(reader)
                else -> {
                    TolerantJsonLog.note(reader.path, "valeur au lieu d'un objet → absent")
                    reader.skipValue()
                    null
                }
            }
            override fun toJson(writer: JsonWriter, value: Any?) {
                delegate.toJson(writer, value)
            }
            override fun toString() = "TolerantObject($delegate)"
        }
    }
}
