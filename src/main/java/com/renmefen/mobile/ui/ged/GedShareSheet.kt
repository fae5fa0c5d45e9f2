package com.renmefen.mobile.ui.ged

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Date ISO → jj/mm/aaaa ; null si absente, telle quelle si illisible. */
internal fun fmtShareDate(iso: String?): String? {
    if (iso.isNullOrBlank()) return null
    return runCatching { LocalDate.parse(iso.take(10)).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) }.getOrDefault(iso)
}

/** Copie [text] dans le presse-papiers sous le libellé [label]. */
internal fun copyToClipboard(context: Context, label: String, text: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.setPrimaryClip(ClipData.newPlainText(label, text))
}

/** Partage du texte [text] (objet [subject]) via la feuille système. */
internal fun shareTextWithIntent(context: Context, text: String, subject: String?) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
        subject?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
    }
    context.startActivity(Intent.createChooser(send, "Partager le lien").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Révoque [link] ; il quitte la liste (et l'encart du lien créé) une fois supprimé. */
internal fun revokeLink(
    scope: CoroutineScope, revoking: MutableState<Long?>, repository: GedRepository,
    links: SnapshotStateList<GedShareLink>, store: AuthStore, error: MutableState<String?>,
    created: MutableState<GedShareLink?>, link: GedShareLink,
) {
    scope.launch {
        revoking.value = link.id
        try {
            repository.revokeShareLink(link.id)
            links.removeAll { it.id == link.id }
            if (created.value?.id == link.id) created.value = null
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        revoking.value = null
    }
}

/**
 * Partage externe d'une sélection (fichiers [fileUuids], dossiers [folderIds]) : lien public
 * (création, liste, édition, révocation) ou envoi par e-mail aux contacts clients.
 */
@Composable
fun GedShareSheet(fileUuids: List<String>, folderIds: List<Long>, targetName: String, onDismiss: () -> Unit) {
    val store = LocalAuthStore.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val primary = krmPrimary
    val repo = remember(store.session) { store.session?.let { GedRepository(it) } }
    val shareContext = remember { mutableStateOf<GedShareContext?>(null) }
    val links = remember { mutableStateListOf<GedShareLink>() }
    val created = remember { mutableStateOf<GedShareLink?>(null) }
    val editingLink = remember { mutableStateOf<GedShareLink?>(null) }
    val revoking = remember { mutableStateOf<Long?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val label = remember { mutableStateOf("") }
    val expiry = remember { mutableStateOf("") }
    val account = remember { mutableStateOf<String?>(null) }
    val to = remember { mutableStateListOf<String>() }
    val subject = remember { mutableStateOf(targetName) }
    val body = remember { mutableStateOf("") }
    val sent = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(repo) {
        val r = repo ?: return@LaunchedEffect
        try {
            val c = r.shareContext(fileUuids, folderIds)
            shareContext.value = c
            links.clear(); links.addAll(c.myLinks.orEmpty())
            expiry.value = c.defaults?.expiryDays?.toString().orEmpty()
            account.value = c.senders?.firstOrNull()?.id
            c.recipients.orEmpty().mapNotNull { it.email }.forEach { if (it !in to) to.add(it) }
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
    }

    KrmModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = KrmTheme.spacing).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Partager « $targetName »", style = KrmTheme.headingFont)
            error.value?.let { KrmErrorBanner(it) }
            val r = repo ?: return@Column

            KrmSectionLabel("Lien de partage", Modifier)
            KrmTextField("Libellé (facultatif)", label.value, { label.value = it })
            KrmTextField("Expiration (jours, vide = jamais)", expiry.value, { expiry.value = it.filter(Char::isDigit) }, keyboardType = KeyboardType.Number)
            KrmPrimaryButton("Créer le lien", loading = busy.value, enabled = !busy.value, onClick = {
                scope.launch {
                    busy.value = true; error.value = null
                    try {
                        val link = r.createShareLink(fileUuids, folderIds, label.value, expiry.value.toIntOrNull(), shareContext.value?.defaults?.maxDownloads)
                        created.value = link
                        links.add(0, link)
                        copyToClipboard(context, "Lien de partage KRM", link.url)
                    } catch (e: Exception) {
                        error.value = store.errorText(e)
                    }
                    busy.value = false
                }
            })
            created.value?.let { link ->
                KrmCard {
                    Text("Lien copié dans le presse-papiers", style = KrmTheme.captionFont, color = KrmTheme.success)
                    Text(link.url, style = KrmTheme.bodyFont, color = primary)
                    KrmSecondaryButton("Partager le lien", onClick = { shareTextWithIntent(context, link.url, link.label) })
                }
            }
            if (links.isNotEmpty()) {
                KrmSectionLabel("Mes liens", Modifier)
                KrmCard(padding = 0.dp) {
                    with(GedShareLinkListContent(links, primary, context, store, scope, r, editingLink, revoking, error, created)) { Content() }
                }
            }

            KrmSectionLabel("Envoyer par e-mail", Modifier)
            val senders = shareContext.value?.senders.orEmpty()
            if (senders.size > 1) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    senders.forEach { s -> KrmChip(s.label ?: s.email ?: s.id, selected = account.value == s.id) { account.value = s.id } }
                }
            }
            ShareRecipientPicker(r, to)
            KrmTextField("Objet", subject.value, { subject.value = it })
            KrmTextField("Message", body.value, { body.value = it }, singleLine = false, minLines = 3)
            sent.value?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.success) }
            KrmPrimaryButton("Envoyer", loading = busy.value, enabled = !busy.value && to.isNotEmpty() && account.value != null, onClick = {
                val acc = account.value ?: return@KrmPrimaryButton
                scope.launch {
                    busy.value = true; error.value = null
                    try {
                        val res = r.shareByEmail(acc, to.toList(), subject.value, body.value, fileUuids, folderIds)
                        sent.value = "Envoyé à ${res.to?.size ?: to.size} destinataire(s)" +
                            if ((res.attached ?: 0) > 0) " · ${res.attached} pièce(s) jointe(s)" else if (res.linked == true) " · lien inclus" else ""
                    } catch (e: Exception) {
                        error.value = store.errorText(e)
                    }
                    busy.value = false
                }
            })
        }
    }

    editingLink.value?.let { link ->
        GedShareLinkEditDialog(link, onDismiss = { editingLink.value = null }) { fields ->
            val r = repo ?: return@GedShareLinkEditDialog ""
            try {
                val updated = r.updateShareLink(link.id, fields)
                val i = links.indexOfFirst { it.id == link.id }
                if (i >= 0) links[i] = updated
                editingLink.value = null
                ""
            } catch (e: Exception) {
                store.errorText(e)
            }
        }
    }
}
