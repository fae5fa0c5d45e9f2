/*
 * Shows a bottom sheet that creates an empty maintenance plan for a contract from a site name and
 * a plan name. Typing in the site field starts a delayed search through the repository, and up to
 * six matches are listed below it. Tapping a match fills the field and marks it chosen, which
 * stops further searches until the text moves away from that name. The create button sends the
 * trimmed site text and plan name to the repository. On success it closes the sheet and passes
 * back the plan; on failure it shows an error banner, and a busy flag blocks dismissal and repeat
 * taps while the request runs.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * When repo or the session is null, the search only clears the suggestions and the create button
 * does nothing.
 */
@Composable
fun MaintPlanFormSheet(
    repo: MaintenanceRepository?,
    contractUuid: String,
    defaultSite: String?,
    onDismiss: () -> Unit,
    onCreated: (PlanDto) -> Unit,
) {
    val store = LocalAuthStore.current
    // The field starts with defaultSite and nothing is chosen, so a prefilled name of two or more
    // characters triggers a search as soon as the sheet opens.
    val siteQuery = remember { mutableStateOf(defaultSite.orEmpty()) }
    val chosen = remember { mutableStateOf<MaintSiteHitDto?>(null) }
    val planName = remember { mutableStateOf("") }
    val hits = remember { mutableStateOf<List<MaintSiteHitDto>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Debounced site search; no suggestions once a site has been picked.
    LaunchedEffect(siteQuery.value) {
        val session = store.session
        // The length is counted after trimming, so " a " becomes "a" and clears the suggestions
        // instead of searching.
        if (chosen.value == null && siteQuery.value.trim().length >= 2 && session != null && repo != null) {
            // The effect is keyed on the query, so a new keystroke cancels this wait. If "Ly" then
            // "Lyo" are typed within the delay, only "Lyo" reaches the repository.
            delay(store.runtime.searchDebounce)
            // A failed search yields an empty list, so search errors never reach the error banner.
            hits.value = runCatching { repo.sites(session, siteQuery.value.trim()) }.getOrElse { emptyList() }
        } else hits.value = emptyList()
    }
    // Dismiss requests are ignored while a creation request is running.
    KrmModalBottomSheet(
        onDismissRequest = { if (!busy.value) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.cardBackground,
    ) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().imePadding()
                .padding(horizontal = KrmTheme.spacing).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Nouveau plan", style = KrmTheme.headingFont, color = KrmTheme.Gray.g900)
            Text(
                "Plan vide rattaché au contrat : le fond de plan se dépose depuis le web.",
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.g500,
            )
            error.value?.let { KrmErrorBanner(it) }

            // Clearing chosen on any edit that no longer matches its name lets the search effect
            // run again for the new text.
            KrmTextField(
                "Site *",
                siteQuery.value,
                onValueChange = {
                    siteQuery.value = it
                    if (chosen.value?.name != it) chosen.value = null
                },
                placeholder = "Un site existant est réutilisé, sinon il est créé",
                capitalization = KeyboardCapitalization.Sentences,
            )
            // Only the first six hits are shown. Tapping one sets the query and chosen together,
            // so the search effect triggered by the new query sees a chosen site and clears the
            // list.
            hits.value.take(6).forEach { hit ->
                Row(
                    Modifier.fillMaxWidth().clickable { siteQuery.value = hit.name ?: ""; chosen.value = hit; hits.value = emptyList() }.padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A hit without a name is shown as a dash, but picking it fills the field with
                    // an empty string, which disables the create button.
                    Text(hit.name ?: "—", Modifier.weight(1f), style = KrmTheme.bodyFont, color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(hit.city.orEmpty(), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                }
                HorizontalDivider(color = KrmTheme.border)
            }
            KrmTextField(
                "Nom du plan *",
                planName.value,
                { planName.value = it },
                placeholder = "Ex. RDC, Toiture, Sous-sol",
                capitalization = KeyboardCapitalization.Sentences,
            )

            // A chosen suggestion is not required; the typed site text alone enables creation.
            KrmPrimaryButton(
                "Créer le plan",
                icon = Icons.Filled.Map,
                loading = busy.value,
                enabled = siteQuery.value.isNotBlank() && planName.value.isNotBlank() && !busy.value,
                onClick = {
                    val session = store.session
                    if (session == null || repo == null) return@KrmPrimaryButton
                    scope.launch {
                        // Setting busy first disables the button and blocks dismissal until the
                        // request finishes.
                        busy.value = true
                        error.value = null
                        runCatching {
                            // The site goes by name: the server reuses an existing site of that
                            // name or creates it.
                            repo.createPlan(session, contractUuid, siteQuery.value.trim(), planName.value.trim())
                        }.onSuccess { plan ->
                            onDismiss()
                            // The sheet is closed before the created plan is handed to the caller.
                            onCreated(plan)
                        }.onFailure {
                            // Only an ApiException's message is shown; any other failure gets the
                            // generic retry message.
                            error.value = (it as? ApiException)?.message ?: "Création impossible, réessayez."
                        }
                        // Busy is reset after both success and failure.
                        busy.value = false
                    }
                },
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}
