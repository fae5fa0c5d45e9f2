/*
 * Takes over reading for every unannotated Map, so a wrongly shaped map or one bad entry does not
 * fail the enclosing response. An object is read one entry at a time, and each value is parsed
 * from a peeked copy. An array becomes an empty map and any other scalar becomes null. Every
 * correction is logged to TolerantJsonLog with its path. Writing goes through the next adapter
 * unchanged.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * Maps tolérantes (`Map<K, V>` sans annotation) : un TABLEAU reçu à la place d'un objet
 * (objet vide sérialisé `[]`) donne une map vide, une valeur seule donne null ; une entrée
 * illisible est IGNORÉE. Chaque correction est notée via [TolerantJsonLog].
 */
object TolerantMapAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (annotations.isNotEmpty()) return null
        if (Types.getRawType(type) != Map::class.java) return null
        // A raw Map with no type arguments falls back to Any for both keys and values.
        val (keyType, valueType) = if (type is java.lang.reflect.ParameterizedType) {
            type.actualTypeArguments[0] to type.actualTypeArguments[1]
        } else {
            Any::class.java to Any::class.java
        }
        // Only used by toJson; reading never calls it.
        val delegate: JsonAdapter<Any?> = moshi.nextAdapter(this, type, annotations)
        val keyAdapter: JsonAdapter<Any> = moshi.adapter(keyType)
        val valueAdapter: JsonAdapter<Any> = moshi.adapter(valueType)
        return object : JsonAdapter<Any>() {
            override fun fromJson(reader: JsonReader): Any? = when (reader.peek()) {
                JsonReader.Token.NULL -> reader.nextNull<Any>()
                JsonReader.Token.BEGIN_OBJECT -> {
                    val map = LinkedHashMap<Any?, Any?>()
                    reader.beginObject()
                    while (reader.hasNext()) {
                        // Promoting the name lets keyAdapter read it as an ordinary string value,
                        // so a non-String key type can still be parsed from a JSON name.
                        reader.promoteNameToValue()
                        val key = keyAdapter.fromJson(reader)
                        val at = reader.path
                        // La valeur est lue sur une copie : un échec laisse le lecteur en place.
                        val b = reader.peekJson()
                        val v = try { valueAdapter.fromJson(b) } catch (e: RuntimeException) {
                            TolerantJsonLog.note(at, "entrée illisible ignorée (${e.message?.take(80)})")
                            null
                        } finally { b.close() }
                        // The token is checked on the real reader, which is still in front of the
                        // value, so an explicit JSON null can be told apart from a failed read.
                        val wasNull = reader.peek() == JsonReader.Token.NULL
                        reader.skipValue()
                        // An entry is kept if it parsed to a value or was literally null. A value
                        // that threw, or came back null from a non-null token, drops the key. For
                        // example, {"a":null} keeps a mapped to null.
                        if (v != null || wasNull) map[key] = v
                    }
                    reader.endObject()
                    map
                }
                // The array's contents are skipped unread, even when it holds items.
                JsonReader.Token.BEGIN_ARRAY -> {
                    TolerantJsonLog.note(reader.path, "tableau au lieu d'un objet → map vide")
                    reader.skipValue()
                    LinkedHashMap<Any?, Any?>()
                }
                else -> {
                    TolerantJsonLog.note(reader.path, "valeur seule au lieu d'un objet → absente")
                    reader.skipValue()
                    null
                }
            }
            override fun toJson(writer: JsonWriter, value: Any?) {
                delegate.toJson(writer, value)
            }
            override fun toString() = "TolerantMap($delegate)"
        }
    }
}
