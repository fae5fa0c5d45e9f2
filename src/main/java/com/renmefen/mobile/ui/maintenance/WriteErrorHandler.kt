/*
 * Adapts handleInspectionWriteError to a plain (Throwable) -> Unit callback by binding the auth
 * store and the write-disabled and error states, so callers pass only the exception.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

internal class WriteErrorHandler(
    private val store: AuthStore,
    private val writeDisabled: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        handleInspectionWriteError(store, writeDisabled, error, e)
    }
}
