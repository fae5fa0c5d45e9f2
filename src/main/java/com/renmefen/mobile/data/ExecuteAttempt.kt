/*
 * Delegates one attempt, session and cache-read flag, to ApiClient.executeOnce.
 */
package com.renmefen.mobile.data

import okhttp3.Request

private suspend fun executeAttempt(
    request: Request,
    session: SessionStore.Session,
    cacheRead: Boolean,
): ApiClient.Raw = ApiClient.executeOnce(request, session, cacheRead)
