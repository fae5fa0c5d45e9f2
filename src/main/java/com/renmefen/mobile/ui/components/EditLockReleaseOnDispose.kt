/*
 * Effect result that calls controller.release() when Compose disposes the effect, e.g. on leaving
 * composition.
 */
package com.renmefen.mobile.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class EditLockReleaseOnDispose(
    private val controller: EditLockController,
) : DisposableEffectResult {
    override fun dispose() {
        controller.release()
    }
}
