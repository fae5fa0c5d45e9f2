package com.renmefen.mobile.data

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * J'ai porté une clé d'idempotence sur un élément du contexte de coroutine.
 */
class ApiIdempotency(val idempotencyKey: String) : AbstractCoroutineContextElement(Key) {
    /**
     * Code reads the key with coroutineContext[ApiIdempotency.Key]. A nested withContext carrying
     * another key replaces the outer one.
     */
    object Key : CoroutineContext.Key<ApiIdempotency>
}
