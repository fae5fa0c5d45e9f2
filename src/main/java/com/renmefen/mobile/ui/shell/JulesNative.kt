package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Compagnon Jules sur les écrans natifs de l'app :
 *  - [KrmJulesRecordTitle] : publie le titre de la fiche en cours ;
 *  - [KrmJulesSheetButton] : ouvre la feuille Jules ;
 *  - [JulesPrefillBanner] : cadre au-dessus d'un formulaire pré-rempli.
 */

/**
 * Reprend le titre affiché de l'enregistrement ouvert dans un [AiScreenContext].
 * No-op si le titre est vide, si la fiche ne correspond pas au module, ou si sa
 * clé ne correspond ni à l'uuid ni à l'id du contexte. Le titre est tronqué à
 * 200 caractères.
 */
fun AiScreenContext.withRecordTitle(t: JulesRecordTitle?): AiScreenContext {
    if (t == null || t.module != module || t.title.isBlank()) return this
    // A null id never matches, and a match on either uuid or id is enough, so a title published
    // under an id still applies when the context also has a uuid.
    val sameRecord = (uuid != null && uuid == t.key) || (id?.toString() == t.key)
    if (!sameRecord) return this
    // Trimming comes before truncation, so a 250-character title with leading spaces keeps its
    // first 200 non-blank characters.
    val title = t.title.trim().take(200)
    return copy(title = title)
}

/**
 * Publie le titre « métier » de la fiche affichée sur ce module, tant que le
 * composable est présent ; le titre est retiré quand l'effet est libéré.
 * Un titre vide ou nul n'est pas publié.
 *
 * @param key identifiant opaque de la fiche (uuid de préférence, sinon id numérique)
 *   — sert à scoper le titre à CETTE fiche (voir [withRecordTitle]).
 */
@Composable
fun KrmJulesRecordTitle(module: String, key: String, title: String?) {
    // A blank or whitespace-only title becomes null, so nothing is published.
    val clean = title?.trim()?.takeIf { it.isNotEmpty() }
    // A change of module, key or cleaned title disposes the previous effect first, clearing the
    // old title before the new one is published.
    DisposableEffect(module, key, clean) {
        // The exact published instance is captured so that onDispose clears that one only.
        val published = clean?.let { JulesRecordTitle(module, key, it) }
        published?.let { JulesRecordTitles.publish(it) }
        onDispose { published?.let { JulesRecordTitles.clear(it) } }
    }
}

/**
 * Bouton « Jules » qui ouvre la feuille Jules (demande transmise via
 * [JulesShortcut]). N'existe que si l'utilisateur est connecté et autorisé
 * à utiliser Jules.
 */
@Composable
fun KrmJulesSheetButton(modifier: Modifier = Modifier) {
    val store = LocalAuthStore.current
    // Nothing at all is emitted when there is no session or Jules is not allowed.
    if (store.session == null || !store.canUseJules) return
    val primary = krmPrimary
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(primary.copy(alpha = 0.12f))
            .clickable(onClickLabel = "Ouvrir Jules") { JulesShortcut.request() }
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .semantics(mergeDescendants = true) {
                // With merged descendants, the row is read as a single node with this description.
                contentDescription = "Demander à Jules de remplir ce formulaire"
            },
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the merged row already carries the description.
        Icon(
            Icons.Filled.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = primary,
        )
        Text(
            "Jules",
            color = primary,
            style = KrmTheme.font(13, FontWeight.SemiBold),
        )
    }
}

/**
 * Cadre des formulaires pré-remplis par Jules : note + note du client optionnelle.
 */
@Composable
fun JulesPrefillBanner(
    note: String,
    customerNote: String?,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(KrmTheme.info.copy(alpha = 0.10f))
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            Icons.Filled.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = KrmTheme.info,
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(note, color = KrmTheme.Gray.g700, style = KrmTheme.captionFont)
            // Only null hides this line; an empty string still renders an empty Text.
            if (customerNote != null) {
                Text(customerNote, color = KrmTheme.Gray.g700, style = KrmTheme.captionFont)
            }
        }
    }
}
