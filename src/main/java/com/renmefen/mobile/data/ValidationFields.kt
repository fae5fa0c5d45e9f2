package com.renmefen.mobile.data

/**
 * Extracts server validation errors from various API envelope shapes.
 * Returns a map of field name to the first non-empty message.
 * Shapes handled:
 *  - `{ error: { fields: { field: [msgs] } } }`
 *  - `{ error: { details: { fields: { field: [msgs] } } } }`
 *  - `{ error: { details: { field: [msgs] }, code: 'VALIDATION_...' } }`
 *  - `{ errors: { field: [msgs] } }`
 * A list of field names instead of a map yields [REQUIRED] for each name.
 */
object ValidationFields {
    const val REQUIRED = "Ce champ est obligatoire."

    fun parse(body: String?): Map<String, String> {
        if (body.isNullOrBlank()) return emptyMap()
        val root = try {
            ApiFactory.moshi.adapter(Any::class.java).fromJson(body) as? Map<*, *> ?: return emptyMap()
        } catch (_: Exception) {
            return emptyMap()
        }
        @Suppress("UNCHECKED_CAST")
        val err = root["error"] as? Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val details = err?.get("details") as? Map<String, Any?>
        val code = (err?.get("code") as? String).orEmpty().uppercase()
        val isValidation = code.contains("VALIDATION")

        val candidates = listOf<Any?>(
            err?.get("fields"),
            details?.get("fields"),
            if (isValidation) details else null,
            root["errors"],
        )
        for (src in candidates) {
            val out = messages(src)
            if (out.isNotEmpty()) return out
        }
        return emptyMap()
    }

    private fun messages(src: Any?): Map<String, String> {
        val out = linkedMapOf<String, String>()
        when (src) {
            is Map<*, *> -> for ((k, v) in src) {
                val msg = when (v) {
                    is List<*> -> v.firstNotNullOfOrNull { (it as? String)?.trim()?.takeIf { s -> s.isNotEmpty() } }
                    is String -> v
                    else -> null
                }
                val m = msg?.trim()
                if (k is String && k.isNotEmpty() && !m.isNullOrEmpty()) out[k] = m
            }
            is List<*> -> for (n in src) if (n is String && n.isNotEmpty()) out[n] = REQUIRED
            else -> {}
        }
        return out
    }
}
