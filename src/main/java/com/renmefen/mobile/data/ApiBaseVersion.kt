package com.renmefen.mobile.data

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine-context element that carries a version string along with a request.
 */
internal class ApiBaseVersion(val version: String) : AbstractCoroutineContextElement(Key) {
    /**
     * Key is shared across instances, so adding another ApiBaseVersion replaces the earlier one.
     */
    object Key : CoroutineContext.Key<ApiBaseVersion>
}
