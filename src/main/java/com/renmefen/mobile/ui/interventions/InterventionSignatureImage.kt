/*
 * Shows a signature image that is downloaded with the current session and decoded into a bitmap.
 * Nothing is drawn until that succeeds. produceState starts at null and reruns its loader whenever
 * the image URL or the session changes. A missing URL or session, a failed fetch or bytes that
 * cannot be decoded all leave null, and the elvis return then skips the Image.
 */
package com.renmefen.mobile.ui.interventions

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.theme.KrmTheme

/** Image de la signature (téléchargée avec la session) ; rien tant qu'elle n'est pas chargée ou si elle manque. */
@Composable
fun InterventionSignatureImage(signature: InterventionSignatureDto) {
    val session = LocalAuthStore.current.session
    val bmp = produceState<ImageBitmap?>(null, signature.imageUrl, session) {
        val url = signature.imageUrl
        // runCatching turns any failure of the fetch or the decode into null.
        // BitmapFactory.decodeByteArray also returns null for bytes it cannot decode.
        value = if (url != null && session != null) runCatching {
            ApiClient.fetchBytes(session, url).let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }.getOrNull() else null
    }.value ?: return
    // The signatory name is the content description. Fit keeps the whole signature visible within
    // a height of at most 120 dp.
    Image(
        bmp, signature.signatoryName, contentScale = ContentScale.Fit,
        modifier = Modifier.fillMaxWidth().heightIn(max = 120.dp).clip(RoundedCornerShape(8.dp)).background(KrmTheme.Gray.g50),
    )
}
