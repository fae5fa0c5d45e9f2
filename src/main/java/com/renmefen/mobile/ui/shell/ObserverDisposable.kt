/*
 * Wraps a lifecycle observer as a Compose disposable-effect result, so disposing the effect
 * detaches that observer from its owner's lifecycle.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this removal, the observer would stay registered and keep receiving lifecycle events
     * after the effect is gone.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
