package com.renmefen.mobile.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * Listes tolérantes aux formats (`List<T>` / `Collection<T>` sans annotation) :
 * un OBJET JSON reçu à la place d'un tableau donne la liste de ses valeurs,
 * une valeur seule donne une liste d'un élément.
 *
 * Lecture robuste : un élément illisible ou null est IGNORÉ et signalé via
 * [TolerantJsonLog] — il ne doit jamais faire échouer toute la liste.
 */
object TolerantListAdapterFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        // Annotated lists are left to other factories, so qualified adapters keep working.
        if (annotations.isNotEmpty()) return null
        val raw = Types.getRawType(type)
        if (raw != List::class.java && raw != Collection::class.java) return null
        val element = Types.collectionElementType(type, Collection::class.java)
        // List<Any> falls through to the standard adapter.
        if (Types.getRawType(element) == Any::class.java) return null
        // Writing is delegated, so output keeps the standard array form.
        val delegate: JsonAdapter<Any?> = moshi.nextAdapter(this, type, annotations)
        val elementAdapter: JsonAdapter<Any> = moshi.adapter(element)
        return object : JsonAdapter<Any>() {
            /** Lit UN élément à partir d'une branche (copie jetable), sinon null. */
            private fun readElement(reader: JsonReader): Any? {
                val at = reader.path
                // Parsing a peeked copy leaves the reader at the element's start even if parsing
                // fails midway, so skipValue always moves past the whole element.
                val b = reader.peekJson()
                // Only RuntimeException, such as JsonDataException, is absorbed; malformed JSON
                // raises an IOException and still fails the whole read.
                val v = try { elementAdapter.fromJson(b) } catch (e: RuntimeException) {
                    TolerantJsonLog.note(at, "élément illisible ignoré (${e.message?.take(80)})")
                    null
                } finally { b.close() }
                reader.skipValue()
                return v
            }
            override fun fromJson(reader: JsonReader): Any? = when (reader.peek()) {
                // A null list stays null rather than becoming empty.
                JsonReader.Token.NULL -> reader.nextNull<Any>()
                JsonReader.Token.BEGIN_ARRAY -> {
                    val list = mutableListOf<Any>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        if (reader.peek() == JsonReader.Token.NULL) {
                            val at = reader.path
                            TolerantJsonLog.note(at, "élément null ignoré")
                            reader.skipValue(); continue
                        }
                        // Elements the adapter reads as null are dropped as well.
                        readElement(reader)?.let { list.add(it) }
                    }
                    reader.endArray()
                    list
                }
                JsonReader.Token.BEGIN_OBJECT -> {
                    val at = reader.path
                    TolerantJsonLog.note(at, "objet au lieu d'une liste → ses valeurs")
                    val list = mutableListOf<Any>()
                    reader.beginObject()
                    while (reader.hasNext()) {
                        // Keys are discarded; values keep document order.
                        reader.skipName()
                        if (reader.peek() == JsonReader.Token.NULL) { reader.skipValue(); continue }
                        readElement(reader)?.let { list.add(it) }
                    }
                    reader.endObject()
                    list
                }
                // Une valeur SEULE au lieu d'une liste : liste d'un élément,
                // sinon null.
                else -> {
                    val at = reader.path
                    val v = readElement(reader)
                    TolerantJsonLog.note(
                        at, "valeur seule au lieu d'une liste → " +
                            if (v == null) "absente" else "liste d'un élément",
                    )
                    // A single unreadable value yields null, not an empty list.
                    v?.let { arrayListOf(it) }
                }
            }
            override fun toJson(writer: JsonWriter, value: Any?) {
                delegate.toJson(writer, value)
            }
            override fun toString() = "TolerantList($delegate)"
        }
    }
}
