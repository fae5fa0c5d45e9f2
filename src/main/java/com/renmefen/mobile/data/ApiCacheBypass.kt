package com.renmefen.mobile.data

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine-context marker for requests that bypass the cache.
 */
internal object ApiCacheBypass : AbstractCoroutineContextElement(Key) {
    /**
     * Presence in the context is the whole signal; the element holds no data.
     */
    object Key : CoroutineContext.Key<ApiCacheBypass>
}
