/*
 * Reads unannotated String, Int, Long, Double, Float and Boolean, boxed or primitive, leniently
 * instead of failing on a type mismatch. String and number tokens are both taken as text and sent
 * to convert, which branches on a one-letter kind. Boolean tokens are mapped across kinds. Objects
 * and arrays are skipped, logged and read as null. Writing is left to the next adapter.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

/**
 * Scalaires tolérants (texte, entiers, décimaux, booléens sans annotation) : un nombre reçu
 * en texte (« 35 999 », « 4297,5 ») est lu comme nombre, un nombre attendu en texte est lu
 * comme texte, `1`/`"true"` comme booléen. Un objet ou un tableau à la place d'un scalaire
 * donne null, noté via [TolerantJsonLog].
 */
object TolerantScalarAdapterFactory : JsonAdapter.Factory {
    /**
     * Boxed and primitive forms share a letter, so a field is handled the same whether or not it
     * is nullable.
     */
    private val kinds: Map<Type, Char> = mapOf(
        String::class.java to 'S',
        Int::class.javaObjectType to 'I', Int::class.javaPrimitiveType!! to 'I',
        Long::class.javaObjectType to 'L', Long::class.javaPrimitiveType!! to 'L',
        Double::class.javaObjectType to 'D', Double::class.javaPrimitiveType!! to 'D',
        Float::class.javaObjectType to 'F', Float::class.javaPrimitiveType!! to 'F',
        Boolean::class.javaObjectType to 'B', Boolean::class.javaPrimitiveType!! to 'B',
    )

    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (annotations.isNotEmpty()) return null
        // An exact lookup, so any other type, including subclasses and generic types, falls
        // through to the other factories.
        val kind = kinds[type] ?: return null
        val delegate: JsonAdapter<Any?> = moshi.nextAdapter(this, type, annotations)
        return object : JsonAdapter<Any>() {
            override fun fromJson(reader: JsonReader): Any? {
                // The path is taken before the token is consumed, so every log line names this
                // value.
                val at = reader.path
                return when (reader.peek()) {
                    JsonReader.Token.NULL -> reader.nextNull<Any>()
                    // nextString also accepts a NUMBER token and returns its text, so numbers and
                    // strings share one parsing path.
                    JsonReader.Token.STRING, JsonReader.Token.NUMBER -> convert(reader.nextString(), at)
                    // For a numeric field, a boolean is turned into "1" or "0" and parsed, so true
                    // read into an Int gives 1.
                    JsonReader.Token.BOOLEAN -> reader.nextBoolean().let { b ->
                        when (kind) {
                            'B' -> b
                            'S' -> b.toString()
                            else -> convert(if (b) "1" else "0", at)
                        }
                    }
                    else -> {
                        TolerantJsonLog.note(at, "objet ou tableau au lieu d'une valeur → absente")
                        reader.skipValue()
                        null
                    }
                }
            }

            private fun convert(raw: String, at: String): Any? {
                if (kind == 'S') return raw
                // An empty or blank text counts as false without any log entry; text such as "yes"
                // gives null and is logged.
                if (kind == 'B') return when (raw.trim().lowercase()) {
                    "true", "1" -> true
                    "false", "0", "" -> false
                    else -> null.also { TolerantJsonLog.note(at, "booléen illisible « ${raw.take(40)} » → absent") }
                }
                val n = parseLenientNumber(raw)
                if (n == null) {
                    // Blank text becomes null silently; only non-blank text that cannot be parsed
                    // is logged, clipped to 40 characters.
                    if (raw.isNotBlank()) TolerantJsonLog.note(at, "nombre illisible « ${raw.take(40)} » → absent")
                    return null
                }
                // Int, Long and Float narrow the parsed number, dropping any fraction, so a parsed
                // 4297.5 read into an Int gives 4297. The Double kind falls through to else and is
                // returned unchanged.
                return when (kind) {
                    'I' -> n.toInt()
                    'L' -> n.toLong()
                    'F' -> n.toFloat()
                    else -> n
                }
            }

            override fun toJson(writer: JsonWriter, value: Any?) {
                delegate.toJson(writer, value)
            }
            override fun toString() = "TolerantScalar($delegate)"
        }
    }
}
