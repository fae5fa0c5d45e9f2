package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Options may arrive as a JSON list or as null, so the field is typed Any.
 */
@JsonClass(generateAdapter = false)
data class ElementAttrDto(
    val code: String,
    val name: String?,
    val type: String?,
    val value: String?,
    @Json(name = "value_display") val valueDisplay: String? = null,
    @Json(name = "default_value") val defaultValue: String? = null,
    @Json(name = "default_display") val defaultDisplay: String? = null,
    @Json(name = "options") val optionsRaw: Any? = null, // List<{value,label}> veya null
) {
    /** options tag seçiminde [{value,label}] sade listeye çevirilir; yoksa boş. */
    val options: List<AttrOption>
        get() {
            // Anything other than a JSON array, including null, yields no options.
            val list = optionsRaw as? List<*> ?: emptyList<Any>()
            return list.mapNotNull { o ->
                when (o) {
                    is Map<*, *> -> {
                        // Entries without a value key are dropped.
                        val v = o["value"] ?: return@mapNotNull null
                        // Moshi reads JSON numbers as Double, so 3.0 becomes "3" while 2.5 stays
                        // "2.5". Codes then match plain value strings.
                        val code = when (v) {
                            is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
                            else -> v.toString()
                        }
                        // A missing or blank label falls back to the code.
                        val label = o["label"]?.toString().orEmpty().ifBlank { code }
                        AttrOption(code, label)
                    }
                    is String -> AttrOption(o, o)
                    is Number -> {
                        // Bare numbers get the same whole-number trimming as map values.
                        val c = if (o.toDouble() % 1.0 == 0.0) o.toLong().toString() else o.toString()
                        AttrOption(c, c)
                    }
                    else -> null
                }
            }
        }

    /** Çoklu seçim alanı mı? type MULTI_ATTR_TYPES içindeyse ya da value "[" ile başlayan bir listeyse. */
    val isMulti: Boolean get() = type in MULTI_ATTR_TYPES || value?.trim()?.startsWith("[") == true

    /** Göster etiketi: virgülle ayırarak çoklu veya backend'in valueDisplay'i. */
    val display: String?
        get() {
            if (!valueDisplay.isNullOrBlank()) return valueDisplay
            val codes = attrCodes(value)
            // Codes with no matching option are shown as the raw code.
            if (codes.isNotEmpty()) return codes.joinToString(", ") { c -> options.firstOrNull { it.value == c }?.label ?: c }
            return null
        }

    /** Varsayılan ipucu: defaultDisplay, yoksa defaultValue kodlarının etiketleri; ikisi de boşsa null. */
    val defaultHint: String?
        get() {
            if (!defaultDisplay.isNullOrBlank()) return defaultDisplay
            if (defaultValue.isNullOrBlank()) return null
            // An empty joined result gives null rather than an empty hint.
            return attrCodes(defaultValue).joinToString(", ") { c -> options.firstOrNull { it.value == c }?.label ?: c }.ifBlank { null }
        }

    /** Dosya/görsel türünde bir alan mı? */
    val isImage: Boolean
        get() = type == "file" || type == "image" || type == "gallery"

    /** Görsel alanında value http ile başlıyorsa URL olarak döner. */
    val imageUrl: String?
        get() = value?.takeIf { isImage && it.startsWith("http") }
}
