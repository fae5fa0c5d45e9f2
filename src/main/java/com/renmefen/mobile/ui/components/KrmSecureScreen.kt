package com.renmefen.mobile.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/**
 * Holds a reference on [SecureCounter] for the host activity while this
 * effect is in composition, and releases it when the effect leaves.
 */
@Composable
fun KrmSecureScreen() {
    // With no Activity in the context chain, nothing is acquired, so nothing is released.
    val activity = LocalContext.current.findActivity() ?: return
    // Keyed on activity, so a new one releases the old before acquiring.
    DisposableEffect(activity) {
        SecureCounter.acquire(activity)
        onDispose { SecureCounter.release(activity) }
    }
}

private fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
