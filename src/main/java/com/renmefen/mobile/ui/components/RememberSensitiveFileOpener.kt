@file:JvmName("SensitiveFilesKt")

package com.renmefen.mobile.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Remembers a [SensitiveFileOpener] that is emptied again as soon as the screen leaves composition.
 *
 * Leftover documents are purged when the effect starts and when it is disposed; opened files are
 * also deleted when the screen resumes after a pause.
 */
@Composable
fun rememberSensitiveFileOpener(): SensitiveFileOpener {
    val context = LocalContext.current.applicationContext
    val opener = remember { SensitiveFileOpener(context) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        SensitiveFiles.purge(context)
        var pausedAfterOpen = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE && opener.opened.isNotEmpty()) pausedAfterOpen = true
            if (event == Lifecycle.Event.ON_RESUME && pausedAfterOpen) {
                pausedAfterOpen = false
                // Back from a pause with files opened: delete them.
                opener.deleteAll()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            opener.deleteAll()
            SensitiveFiles.purge(context)
        }
    }
    return opener
}
