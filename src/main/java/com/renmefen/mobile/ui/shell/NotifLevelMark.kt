package com.renmefen.mobile.ui.shell

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.NotifLevels
import com.renmefen.mobile.ui.theme.parseHexColor

/** Parsed level accent colour, falling back on invalid/empty hex. */
fun levelColor(hex: String?, fallback: Color): Color = parseHexColor(NotifLevels.validHex(hex)) ?: fallback

/** On-colour (text/icon drawn ON the accent fill): dark over light, else white. */
fun onLevelColor(hex: String?): Color =
    if (hex != null && NotifLevels.prefersDarkText(hex)) Color(0xFF111827) else Color.White

/**
 * Per-level SHAPE (colour-independent) drawn in the level colour, encoding
 * importance by geometry alone. Filled: critical (diamond), important
 * (triangle), normal (circle); discreet is an OUTLINED circle. `levelKey` is the
 * level key; `label`, when present, becomes the a11y content description.
 */
@Composable
fun LevelMark(levelKey: String?, color: Color, label: String?, modifier: Modifier = Modifier, size: Dp = 14.dp) {
    val sem = if (label != null) Modifier.semantics { contentDescription = label } else Modifier
    Canvas(modifier = modifier.then(sem).size(size)) {
        // `this.size` is the canvas size in pixels. Without the receiver, the Dp `size` parameter
        // would shadow it.
        val w = this.size.width; val h = this.size.height
        when (levelKey) {
            "critical" -> drawPath(Path().apply {
                moveTo(w / 2, 0f); lineTo(w, h / 2); lineTo(w / 2, h); lineTo(0f, h / 2); close()
            }, color)
            "important" -> drawPath(Path().apply {
                moveTo(w / 2, h * 0.04f); lineTo(w, h * 0.94f); lineTo(0f, h * 0.94f); close()
            }, color)
            "discreet" -> {
                // A stroke is centred on the circle's edge, so the radius loses half the stroke to
                // keep the ring inside the canvas. At w = 14: stroke 2.24, radius 5.88, outer edge
                // 7.
                val stroke = w * 0.16f
                drawCircle(
                    color = color, radius = (w - stroke) / 2f, center = Offset(w / 2f, h / 2f),
                    style = Stroke(width = stroke),
                )
            }
            else -> drawCircle(color = color, radius = w / 2f, center = Offset(w / 2f, h / 2f)) // NORMAL filled disc
        }
    }
}

/**
 * Live OS reduce-motion state (`Settings.Global.ANIMATOR_DURATION_SCALE == 0`,
 * i.e. animations disabled — the "remove animations" toggle), with a
 * ContentObserver so it REACTS to mid-session changes instead of being cached.
 * Defaults to false when the read fails.
 */
@Composable
fun rememberReduceMotion(): Boolean {
    val ctx = LocalContext.current
    val reduce = remember { mutableStateOf(readReduceMotion(ctx)) }
    // Keyed on the context, so a new context unregisters the old observer and registers a fresh
    // one.
    DisposableEffect(ctx) {
        val uri = Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE)
        // The main-looper handler delivers onChange on the main thread, where the state is
        // written.
        val handler = Handler(Looper.getMainLooper())
        val obs = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                reduce.value = readReduceMotion(ctx)
            }
        }
        runCatching { ctx.contentResolver.registerContentObserver(uri, false, obs) }
        // Re-read after registering, so a change made between the first read and registration is
        // not missed.
        reduce.value = readReduceMotion(ctx)
        onDispose { runCatching { ctx.contentResolver.unregisterContentObserver(obs) } }
    }
    return reduce.value
}

private fun readReduceMotion(ctx: Context): Boolean = try {
    // Only an exact zero counts as reduced. A missing setting reads as 1, meaning animations stay
    // on.
    Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
} catch (_: Throwable) {
    false
}
