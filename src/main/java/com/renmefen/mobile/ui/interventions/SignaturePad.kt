/*
 * Captures a handwritten signature with the signer's name and function, then hands it back as a
 * PNG data URL. SignaturePadState holds the strokes as lists of pixel points. SignaturePad appends
 * points from touch gestures, redraws them and writes the pad's size and density into that same
 * state. SignatureCaptureSheet reads the state only on submit, when toDataUrl rasterises the
 * strokes again. The pad must therefore have been laid out before toDataUrl can return an image.
 * Closing the sheet while the input is dirty goes through a confirmation dialog instead of closing
 * at once.
 */
package com.renmefen.mobile.ui.interventions

import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint as AndroidPaint
import android.graphics.Path as AndroidPath
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

// Épaisseur du trait, partagée par l'aperçu et le PNG.
internal val STROKE_DP = 3.dp

// En deçà, le tracé est considéré comme un point/accident.
private const val MIN_STROKE_LENGTH_DP = 12f

/**
 * État d'un tracé. Les positions sont gardées en pixels ; la densité sert
 * à ramener la longueur du tracé et l'épaisseur du trait en DP.
 */
class SignaturePadState {
    /**
     * Snapshot list, so adding or clearing strokes triggers a redraw. Points only trigger a redraw
     * while a stroke is itself observable, as the mutableStateListOf instances created by
     * SignaturePad are.
     */
    val strokes: MutableList<MutableList<Offset>> = mutableStateListOf()

    /**
     * Pixel size written by onSizeChanged. It stays Size.Zero until the first layout, and then
     * toDataUrl returns null.
     */
    var size: Size = Size.Zero
    /**
     * Pixels per dp, rewritten on every composition of SignaturePad. With the default of 1,
     * lengths are measured in raw pixels.
     */
    var density: Float = 1f

    /**
     * True as soon as one stroke exists, even a single-point tap, so a tap already marks the sheet
     * dirty although toDataUrl would reject it.
     */
    val isTouched: Boolean
        get() = strokes.isNotEmpty()

    /**
     * Keeps size and density, so the pad can export again after new strokes without a new layout.
     */
    fun clear() {
        strokes.clear()
    }

    /**
     * PNG transparent (à la taille du pad) encodé en data URL base64, ou
     * null si le pad est vide ou si le tracé est trop court pour être une
     * vraie signature.
     */
    fun toDataUrl(): String? {
        if (!isTouched || size.width <= 0f || size.height <= 0f) return null
        // Sums segment lengths in pixels, then converts to dp. For example, (0,0)→(30,40)→(30,70)
        // gives 50 + 30 = 80 px, which is 40 dp at density 2. A one-point stroke adds 0 because
        // zipWithNext yields nothing.
        val totalLength = strokes.sumOf { stroke ->
            stroke.zipWithNext { a, b -> (b - a).getDistance().toDouble() }.sum()
        } / density
        // The threshold applies to the total of all strokes, so several short strokes can pass
        // together even if each one alone would not.
        if (totalLength < MIN_STROKE_LENGTH_DP) return null

        // Rounding can give 0 for sizes below 0.5 px, so the value is clamped to at least 1 for
        // createBitmap.
        val widthPx = size.width.roundToInt().coerceAtLeast(1)
        val heightPx = size.height.roundToInt().coerceAtLeast(1)
        // A new ARGB_8888 bitmap starts transparent, so only the black strokes end up opaque in
        // the PNG.
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val scale = density
        val canvas = AndroidCanvas(bitmap)
        val paint = AndroidPaint(
            AndroidPaint.ANTI_ALIAS_FLAG or AndroidPaint.FILTER_BITMAP_FLAG,
        ).apply {
            color = AndroidColor.BLACK
            style = AndroidPaint.Style.STROKE
            // Same dp width as the preview, converted with the same density. At density 2, 3 dp
            // gives 6 px.
            strokeWidth = STROKE_DP.value * scale
            strokeCap = AndroidPaint.Cap.ROUND
            strokeJoin = AndroidPaint.Join.ROUND
        }
        val path = AndroidPath()
        for (stroke in strokes) {
            // Single-point strokes are skipped, as in the preview, so a tap leaves no dot in the
            // image.
            if (stroke.size < 2) continue
            // Rewind empties the reused path, so earlier strokes are not drawn again with each new
            // one.
            path.rewind()
            path.moveTo(stroke.first().x, stroke.first().y)
            for (i in 1 until stroke.size) {
                path.lineTo(stroke[i].x, stroke[i].y)
            }
            // Points are already pixels relative to the pad, so they are drawn unscaled onto a
            // bitmap of the pad's size.
            canvas.drawPath(path, paint)
        }

        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // The bitmap is not used after compression, so its pixel memory is released right away.
        bitmap.recycle()
        // NO_WRAP keeps the base64 on one line, so the data URL contains no line breaks.
        val base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        return "data:image/png;base64,$base64"
    }
}

/**
 * The same state survives recompositions but is lost when the caller leaves the composition.
 */
@Composable
fun rememberSignaturePadState(): SignaturePadState = remember { SignaturePadState() }

/**
 * Pad de saisie tactile (hauteur 180 dp, bordure 1 dp). L'encodage PNG se
 * fait au moment de la validation via [SignaturePadState.toDataUrl].
 */
@Composable
fun SignaturePad(state: SignaturePadState, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(KrmTheme.radiusControl)
    // Written during composition so that toDataUrl converts lengths with the density the preview
    // uses.
    state.density = LocalDensity.current.density
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(shape)
            .background(Color.White)
            .border(1.dp, KrmTheme.border, shape)
            .onSizeChanged { state.size = Size(it.width.toFloat(), it.height.toFloat()) }
            .pointerInput(state) {
                // Each gesture creates its stroke on the first touch-down, before any movement,
                // which is why a tap produces a one-point stroke.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    down.consume()
                    val stroke = mutableStateListOf(down.position)
                    state.strokes.add(stroke)
                    // Only the first pointer is followed; the loop ends when it lifts or drops out
                    // of the event, and other fingers add nothing.
                    val pointerId = down.id
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == pointerId }
                            ?: break
                        if (!change.pressed) break
                        stroke.add(change.position)
                        change.consume()
                    }
                }
            },
    ) {
        // Reading state.strokes here makes the draw phase observe the lists, so each added point
        // repaints the canvas.
        val strokeWidth = STROKE_DP.toPx()
        state.strokes.forEach { stroke ->
            if (stroke.size < 2) return@forEach
            val path = Path().apply {
                moveTo(stroke.first().x, stroke.first().y)
                for (i in 1 until stroke.size) {
                    lineTo(stroke[i].x, stroke[i].y)
                }
            }
            drawPath(
                path = path,
                color = Color.Black,
                style = Stroke(
                    width = strokeWidth,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )
        }
    }
}

/**
 * Capture de signature dans une ModalBottomSheet : nom du signataire,
 * fonction (requise si [functionRequired]) et pad. Fermer une saisie en
 * cours demande confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SignatureCaptureSheet(
    title: String,
    functionRequired: Boolean,
    onDismiss: () -> Unit,
    onSign: (signatureDataUrl: String, signerName: String, signerFunction: String) -> Unit,
    initialName: String = "",
    initialFunction: String = "",
    note: String? = null,
    busy: Boolean = false,
) {
    // The pad lives as long as the sheet stays composed; discarding the sheet discards the
    // strokes.
    val pad = rememberSignaturePadState()
    var signerName by remember { mutableStateOf(initialName) }
    var signerFunction by remember { mutableStateOf(initialFunction) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var confirmClose by remember { mutableStateOf(false) }

    // Dirty = saisie OU tracé en cours.
    val dirty by rememberUpdatedState(
        pad.isTouched
            || signerName.trim() != initialName.trim()
            || signerFunction.trim() != initialFunction.trim(),
    )
    // Vetoes a transition to Hidden while dirty: a swipe down opens the dialog and the sheet stays
    // open.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value ->
            if (value == SheetValue.Hidden && dirty) {
                confirmClose = true
                false
            } else {
                true
            }
        },
    )

    ModalBottomSheet(
        onDismissRequest = { if (dirty) confirmClose = true else onDismiss() },
        sheetState = sheetState,
        containerColor = KrmTheme.pageBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
        ) {
            Text(
                text = title,
                color = KrmTheme.Gray.g900,
                style = KrmTheme.font(17, FontWeight.Bold),
            )
            note?.let {
                Text(text = it, color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
            }
            errorMessage?.let { KrmErrorBanner(it) }
            KrmTextField(
                label = "Nom du signataire",
                value = signerName,
                onValueChange = { signerName = it },
            )
            KrmTextField(
                label = if (functionRequired) "Fonction" else "Fonction (facultatif)",
                value = signerFunction,
                onValueChange = { signerFunction = it },
                placeholder = "Ex. Gérant, Gardien",
            )
            SignaturePad(pad)
            KrmSecondaryButton(text = "Effacer", onClick = { pad.clear() })
            KrmPrimaryButton(
                text = "Valider la signature",
                loading = busy,
                onClick = {
                    val dataUrl = pad.toDataUrl()
                    when {
                        signerName.isBlank() ->
                            errorMessage = "Le nom du signataire est obligatoire."

                        functionRequired && signerFunction.isBlank() ->
                            errorMessage = "La fonction du signataire est obligatoire."

                        dataUrl == null ->
                            errorMessage =
                                "Signature vide : le client doit signer dans le cadre " +
                                    "(un simple point ne suffit pas)."

                        else -> {
                            errorMessage = null
                            // Clears the error and passes trimmed values; the sheet itself stays
                            // open, because closing is left to the caller.
                            onSign(dataUrl, signerName.trim(), signerFunction.trim())
                        }
                    }
                },
            )
            Spacer(Modifier.height(8.dp))
        }
    }

    // The dialog sits outside the sheet. "Jeter" calls onDismiss directly and so bypasses the
    // dirty veto.
    if (confirmClose) {
        AlertDialog(
            onDismissRequest = { confirmClose = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmClose = false
                    onDismiss()
                }) {
                    Text("Jeter", color = KrmTheme.danger, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClose = false }) {
                    Text("Continuer la saisie", fontWeight = FontWeight.SemiBold)
                }
            },
            title = { Text("Abandonner la saisie ?", fontWeight = FontWeight.Bold) },
            text = { Text("La signature en cours sera perdue.") },
        )
    }
}
