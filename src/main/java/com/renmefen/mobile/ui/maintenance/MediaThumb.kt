/*
 * Draws a 74dp rounded tile for one inspection media item, choosing a video placeholder, a
 * document icon or a photo that is fetched through the repository and downcaled by GedImageCache.
 * Children of the Box stack in call order, so the busy overlay covers the content and the delete
 * badge sits on top of everything. Tapping the tile calls onClick, and the badge has its own
 * handler.
 */
package com.renmefen.mobile.ui.maintenance

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.ged.GedImageCache
import com.renmefen.mobile.ui.theme.KrmTheme

// Media thumbnail tile: photo, video or document, with its loading, fallback and delete states.
@Composable
internal fun MediaThumb(photo: InspectionPhotoDto, repo: MaintenanceRepository?, busy: Boolean, onDelete: (() -> Unit)? = null, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // A null mimeType counts as an image and a video never does. For example, "application/pdf"
    // gives false and shows the document icon, while null gives true and tries a load.
    val isImage = !photo.video && (photo.mimeType?.startsWith("image/") ?: true)
    Box(
        Modifier.size(74.dp).clip(shape).background(KrmTheme.Gray.g100).border(1.dp, KrmTheme.border, shape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Video is tested first, so a video whose mimeType starts with "image/" still gets the
        // play placeholder.
        if (photo.video) {
            Box(Modifier.fillMaxSize().background(Color(0xFF1F2937)), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.PlayCircle, contentDescription = "Lire la vidéo", tint = Color.White, modifier = Modifier.size(30.dp))
            }
        } else if (!isImage) {
            Icon(Icons.Filled.Description, contentDescription = "Document", tint = KrmTheme.Gray.g500, modifier = Modifier.size(28.dp))
        } else {
            // URL de miniature, à défaut l'URL inline.
            val url = photo.thumbUrl ?: photo.inlineUrl
            // Décodage borné à 240px via GedImageCache ; null si l'URL, le dépôt ou le chargement manque.
            val bmp = androidx.compose.runtime.produceState<Bitmap?>(null, photo.id, url, repo) {
                // The producer reruns whenever photo.id, url or repo changes. runCatching turns
                // any fetch or decode failure into null, which leaves the fallback icon in place.
                value = if (url != null && repo != null) runCatching { GedImageCache.decodeScaled(repo.fetchBytes(url), 240) }.getOrNull() else null
            }.value
            // bmp stays null while loading, so the placeholder icon shows until the decode
            // finishes.
            if (bmp != null) {
                // Crop fills the square tile and trims the edges of non-square photos.
                Image(bitmap = bmp.asImageBitmap(), contentDescription = photo.caption ?: "Photo", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Filled.Image, contentDescription = null, tint = KrmTheme.Gray.g400, modifier = Modifier.size(26.dp))
            }
        }
        // This Box is drawn after the content, so it dims whatever thumbnail or icon is
        // underneath.
        if (busy) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            }
        }
        // The badge is hidden while busy, so no delete can start during an operation. Being drawn
        // last, it takes taps in its corner before the tile's onClick does.
        if (onDelete != null && !busy) {
            Box(
                Modifier.align(Alignment.TopEnd).padding(3.dp).size(20.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.55f)).clickable(onClick = onDelete),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Close, contentDescription = "Supprimer", tint = Color.White, modifier = Modifier.size(13.dp)) }
        }
    }
}
