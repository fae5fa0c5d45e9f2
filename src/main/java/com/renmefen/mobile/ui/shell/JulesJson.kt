package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.ApiClient
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types

/** Shared Moshi adapters for generic JSON maps and server actions. */
internal object JulesJson {
    /**
     * Values decode as Any, so JSON numbers arrive as Double and objects as maps.
     */
    val map: JsonAdapter<Map<String, Any?>> = ApiClient.moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )
    val serverAction: JsonAdapter<AiServerActionDto> =
        ApiClient.moshi.adapter(AiServerActionDto::class.java)
}
