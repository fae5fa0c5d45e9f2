/*
 * Lets a signed-in user see the facts Jules has memorized, forget one fact and erase all their
 * conversations with Jules. JulesMemorySettingsSection probes the memories endpoint once per user
 * and caches the result in JulesMemoryEvents.availability. The settings entry appears only after a
 * probe succeeds. JulesMemoryScreen loads an AiMemoriesResponse through JulesMemoryRepository,
 * derives personal and company lists with JulesMemoryLogic.view, and renders each list through
 * MemorySection. Both destructive actions go through confirmation dialogs that share the busy flag
 * and report back through the error and notice texts shown at the top of the list.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.SessionStore
import androidx.compose.ui.platform.LocalContext
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Gestion de la mémoire de Jules : liste des souvenirs, oubli d'un souvenir
 * et effacement de l'historique des conversations.
 */

/**
 * Entrée Réglages, affichée seulement quand la mémoire est servie pour cet
 * utilisateur. Le résultat du sondage est mis en cache par utilisateur.
 */
@Composable
fun JulesMemorySettingsSection(nav: NavController, session: SessionStore.Session?) {
    // With no session there is nothing to probe, so the entry is neither rendered nor checked.
    if (session == null) return
    val userId = session.id
    // The cached value has three states: null means not probed yet, true means memory is served,
    // false means it is not served for this user.
    val visible = JulesMemoryEvents.availability[userId]

    LaunchedEffect(userId) {
        // Any cached answer, true or false, skips the network probe, so each user is probed at
        // most until a definitive result is stored.
        if (userId in JulesMemoryEvents.availability) return@LaunchedEffect
        try {
            // The returned memories are discarded here; only whether the call succeeds matters for
            // visibility.
            JulesMemoryRepository(session).memories()
            JulesMemoryEvents.availability[userId] = true
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the composition cancels the effect instead
            // of being handled as a failed probe.
            throw e
        } catch (e: Exception) {
            // Mémoire non servie → entrée masquée durablement ; toute autre
            // erreur ne met rien en cache.
            if (JulesMemoryLogic.isUnsupported(e)) JulesMemoryEvents.availability[userId] = false
        }
    }

    // The entry stays hidden both before the probe has answered (null) and after memory was found
    // unsupported (false).
    if (visible != true) return
    val primary = krmPrimary
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        KrmSectionLabel("Jules", Modifier.padding(horizontal = 0.dp))
        KrmCard(padding = 0.dp) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { nav.navigate("jules_memory") }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(Icons.Filled.Psychology, null, Modifier.size(20.dp), primary)
                Column(Modifier.weight(1f)) {
                    Text("Ce que Jules retient", color = KrmTheme.Gray.g900, style = KrmTheme.bodyFont)
                    Text(
                        "Faits mémorisés, oubli, effacement des conversations",
                        color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                    )
                }
                Icon(Icons.Filled.ChevronRight, null, tint = KrmTheme.Gray.g300)
            }
        }
    }
}

/** Écran dédié (route "jules_memory"). */
@Composable
fun JulesMemoryScreen(nav: NavController) {
    val auth = LocalAuthStore.current
    val session = auth.session
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The repository is rebuilt only when the session id changes, and is null when signed out,
    // which makes load a no-op and disables both destructive actions.
    val repo = remember(session?.id) { session?.let { JulesMemoryRepository(it) } }
    // The remembered state below lives only as long as this screen stays in composition.
    var data by remember { mutableStateOf<AiMemoriesResponse?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // A non-null target is what shows the forget dialog; clearing it closes the dialog.
    var forgetTarget by remember { mutableStateOf<AiMemoryDto?>(null) }
    var eraseConfirm by remember { mutableStateOf(false) }
    // Text typed in the erase dialog, checked on every recomposition by
    // JulesMemoryLogic.eraseConfirmed.
    var eraseTyped by remember { mutableStateOf("") }

    // Fetches the memories and stores them in data; error is cleared first so a retry does not
    // keep showing a stale message.
    suspend fun load() {
        // Returns before touching loading when there is no repository.
        val r = repo ?: return
        loading = true
        error = null
        try {
            data = r.memories()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An unsupported response marks memory as unavailable for this user, which hides the
            // settings entry too, and then leaves the screen.
            if (JulesMemoryLogic.isUnsupported(e)) {
                // Flag périmé (entrée déjà visible) : l'écran n'a plus d'objet.
                session?.let { JulesMemoryEvents.availability[it.id] = false }
                nav.popBackStack()
                return
            }
            // Any other failure stays on the screen with a readable message from auth.errorText.
            error = auth.errorText(e)
        }
        loading = false
    }

    // Keyed on repo, so the list reloads when the signed-in user changes.
    LaunchedEffect(repo) { load() }

    KrmScaffold(
        title = "Ce que Jules retient",
        onBack = { nav.popBackStack() },
    ) { padding ->
        val d = data
        // view is recomputed from the latest response on each recomposition; it supplies the
        // disabled flag and the personal and company lists.
        val view = d?.let { JulesMemoryLogic.view(it) }
        // A missing flag or response counts as no management right.
        val canManage = d?.canManageCompany == true

        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
        ) {
            item {
                Text(
                    "Les faits que Jules a mémorisés pour être plus pertinent : préférences, habitudes, corrections. Voir, oublier, ou effacer son historique.",
                    color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                )
            }
            error?.let { err ->
                item {
                    Text(err, color = KrmTheme.danger, style = KrmTheme.captionFont)
                }
            }
            notice?.let { msg ->
                item {
                    Text(
                        msg, color = KrmTheme.success, style = KrmTheme.captionFont,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    )
                }
            }
            // The disabled banner is added above the lists; it does not replace them.
            if (view?.disabled == true) {
                item {
                    KrmCard(Modifier.fillMaxWidth()) {
                        Text(
                            "La mémoire de Jules est désactivée pour votre entreprise.",
                            Modifier.padding(14.dp),
                            color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                        )
                    }
                }
            }
            // The spinner shows only while nothing has loaded yet; later reloads keep the previous
            // list visible.
            if (loading && d == null) {
                item {
                    Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
                    }
                }
            }
            if (view != null) {
                item {
                    // The personal section always renders, so an empty personal list shows its own
                    // empty text.
                    MemorySection(
                        title = "Vos souvenirs",
                        items = view.personal,
                        emptyText = "Jules n'a encore rien retenu à votre sujet.",
                        readOnlyNote = null,
                        canManage = canManage,
                        busy = busy,
                        onForget = { forgetTarget = it },
                    )
                }
                // Company memory is shown only when it has entries, which is why its emptyText can
                // be left empty.
                if (view.company.isNotEmpty()) {
                    item {
                        MemorySection(
                            title = "Mémoire de l'entreprise",
                            items = view.company,
                            emptyText = "",
                            readOnlyNote = (if (canManage)
                                "En lecture seule sur l'application — gérable depuis le web."
                            else
                                "Partagée par votre entreprise (seul un administrateur la modifie).")
                                    + " En lecture seule : recherche, pas d'effacement.",
                            canManage = canManage,
                            busy = busy,
                            onForget = { forgetTarget = it },
                        )
                    }
                }
                // When both lists are empty, this general hint is added below the personal
                // section's own empty text.
                if (view.personal.isEmpty() && view.company.isEmpty()) {
                    item {
                        Text(
                            "Rien pour le moment. Parlez avec Jules : il mémorisera les préférences qu'il aura comprises — et vous pourrez les revoir ici.",
                            color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                        )
                    }
                }
            }

            // Effacement de l'historique — toujours disponible, même désactivée
            // ou vide (effacer le résiduel reste utile).
            item {
                Column(verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing)) {
                    KrmSectionLabel("Effacer l'historique")

                    Text(
                        "supprime définitivement toutes vos conversations avec Jules, sur tous vos appareils. Si la mémoire est activée, elle devient vide et repart de zéro. Vos réglages restent inchangés.",
                        color = KrmTheme.Gray.g500,
                        style = KrmTheme.font(12),
                    )

                    // Disabled while signed out or while another action is running.
                    TextButton(
                        enabled = repo != null && !busy,
                        onClick = {
                            eraseTyped = ""
                            eraseConfirm = true
                        },
                    ) {
                        Text(
                            "Effacer l'historique",
                            color = KrmTheme.danger,
                            style = KrmTheme.font(15, FontWeight.SemiBold),
                        )
                    }
                }
            }
        }
    }

    // --- Dialogues de confirmation -------------------------------------------
    forgetTarget?.let { memory ->
        AlertDialog(
            onDismissRequest = { forgetTarget = null },
            title = { Text("Oublier ce souvenir ?") },
            text = {
                Text("« ${memory.content ?: ""} »\n\nJules l'efface définitivement.",
                    style = KrmTheme.bodyFont)
            },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        val r = repo ?: return@TextButton
                        busy = true
                        scope.launch {
                            // busy was set before launching, so the confirm button and every row's
                            // forget button stay disabled until this block finishes.
                            try {
                                r.forget(memory.id)
                                // The forgotten memory is removed locally with
                                // JulesMemoryLogic.removing instead of being reloaded from the
                                // server; if nothing was loaded, data stays null.
                                data = data?.let { JulesMemoryLogic.removing(it, memory) }
                                notice = "Souvenir oublié."
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // The failure appears in the error line of the list behind the
                                // dialog.
                                error = auth.errorText(e)
                            }
                            // Runs after both success and failure, so the forget dialog always
                            // closes when the call ends.
                            busy = false; forgetTarget = null
                        }
                    }
                ) { Text("Oublier") }
            },
            dismissButton = {
                TextButton(onClick = { forgetTarget = null }) { Text("Annuler") }
            },
        )
    }

    if (eraseConfirm) {
        // armed is recomputed from the typed text on each recomposition, and the confirm button
        // follows it.
        val armed = JulesMemoryLogic.eraseConfirmed(eraseTyped)
        // Outside taps are ignored while busy, so the dialog cannot be dismissed mid-request.
        AlertDialog(
            onDismissRequest = { if (!busy) eraseConfirm = false },
            title = { Text("Effacer le résiduel ?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        "Toutes vos conversations avec Jules seront effacées définitivement, sur tous vos appareils. Cette action est irréversible.",
                        style = KrmTheme.bodyFont,
                    )
                    Text("Tapez SUPPRIMER pour confirmer.",
                        color = KrmTheme.Gray.g700, style = KrmTheme.font(13, FontWeight.SemiBold))
                    // Input is disabled while the request runs, so the text that armed the dialog
                    // cannot change during the call.
                    KrmTextField(
                        value = eraseTyped,
                        onValueChange = { eraseTyped = it },
                        placeholder = "SUPPRIMER",
                        enabled = !busy,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = armed && !busy,
                    onClick = {
                        val r = repo ?: return@TextButton
                        busy = true
                        scope.launch {
                            try {
                                // The local stored conversation is cleared only after the server
                                // call succeeds, then other listeners are told through
                                // JulesMemoryEvents.notifyConversationsErased.
                                r.deleteAllConversations()
                                // Conversations vidées côté serveur → les vider
                                // aussi côté mobile.
                                JulesConversation.forgetStored(context, (session ?: return@launch).id); JulesMemoryEvents.notifyConversationsErased()
                                notice = "Historique effacé."
                                // The dialog closes only on success; after a failure it stays open
                                // with the typed text, so the user can retry.
                                eraseConfirm = false
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                error = auth.errorText(e)
                            }
                            // busy is reset after both outcomes so the buttons become usable
                            // again.
                            busy = false
                        }
                    }
                ) { Text("Tout effacer") }
            },
            dismissButton = {
                TextButton(enabled = !busy, onClick = { eraseConfirm = false }) { Text("Annuler") }
            },
        )
    }
}

/**
 * Renders one titled card of memories, each with its metadata line and, where
 * JulesMemoryLogic.canForget allows it, a forget button that hands the memory to onForget. It also
 * adds an optional read-only note below the card.
 */
@Composable
private fun MemorySection(
    title: String,
    items: List<AiMemoryDto>,
    emptyText: String,
    readOnlyNote: String?,
    canManage: Boolean,
    busy: Boolean,
    onForget: (AiMemoryDto) -> Unit,
) {
    val primary = krmPrimary
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The trailing count appears only for non-empty lists; for three items it reads "3", and
        // for none it is null and hidden.
        KrmSectionLabel(
            title,
            Modifier.padding(horizontal = 0.dp),
            trailing = items.takeIf { it.isNotEmpty() }?.size?.toString(),
        )
        KrmCard(padding = 0.dp) {
            // The empty text and the rows never show together, because forEachIndexed draws
            // nothing for an empty list.
            if (items.isEmpty()) {
                Text(emptyText, Modifier.padding(14.dp),
                    color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
            }
            items.forEachIndexed { index, memory ->
                Row(
                    Modifier.fillMaxWidth().padding(start = 14.dp, end = 6.dp, top = 10.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(memory.content ?: "", color = KrmTheme.Gray.g900, style = KrmTheme.bodyFont)
                        Row(verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            if (memory.pinned == true) {
                                Icon(Icons.Filled.PushPin, "Épinglé", Modifier.size(12.dp), tint = primary)
                            }
                            // Null and blank parts are dropped before joining. For a pinned memory
                            // with kindLabel "Préférence" and a relativeTime result X, the line
                            // reads "Épinglé · Préférence · utilisé X". For an unpinned memory
                            // with neither label nor date, the line is empty and is skipped below.
                            val meta = listOfNotNull(
                                memory.pinned?.let { if (it) "Épinglé" else null },
                                memory.kindLabel?.ifBlank { null },
                                memory.lastUsedAt?.let { relativeTime(it) }
                                    ?.ifBlank { null }?.let { "utilisé $it" },
                            ).joinToString(" · ")
                            if (meta.isNotEmpty()) {
                                Text(meta, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                            }
                        }
                    }
                    // Whether a row can be forgotten depends on the memory and on canManage
                    // together; rows that fail the check are shown without a button.
                    if (JulesMemoryLogic.canForget(memory, canManage)) {
                        // Disabled while any forget or erase request is running, so only one
                        // request runs at a time.
                        TextButton(enabled = !busy, onClick = { onForget(memory) }) {
                            Text("Oublier", color = KrmTheme.danger,
                                style = KrmTheme.font(13, FontWeight.SemiBold))
                        }
                    }
                }
                // Dividers go between rows only: three items get two dividers.
                if (index < items.lastIndex) KrmDivider(indent = 14.dp)
            }
        }
        // Null for personal memory, so the note appears only under the company section.
        readOnlyNote?.let {
            Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        }
    }
}
