package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Workspaces
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.data.TenantDto
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.theme.KrmTheme

/** Ligne d'un compte enregistré : basculer dessus, ou demander son retrait. */
@Composable
internal fun AccountRow(account: SessionStore.Session, active: Boolean, onSwitch: () -> Unit, onRemove: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !active, onClick = onSwitch).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Icons.Filled.AccountCircle, null, Modifier.size(34.dp), tint = if (active) KrmTheme.success else KrmTheme.Gray.g400)
        Column(Modifier.weight(1f)) {
            Text(account.userLabel ?: account.email ?: account.clientCode, color = KrmTheme.Gray.g900,
                style = KrmTheme.font(15, if (active) FontWeight.SemiBold else FontWeight.Normal))
            Text(listOfNotNull(account.tenantName, account.clientCode).joinToString(" · "), color = KrmTheme.Gray.g500,
                style = KrmTheme.captionFont)
        }
        if (active) Icon(Icons.Filled.CheckCircle, "Compte actif", Modifier.size(18.dp), tint = KrmTheme.success)
        else IconButton(onClick = onRemove) { Icon(Icons.Filled.Close, "Retirer ce compte", tint = KrmTheme.Gray.g400) }
    }
}

/** Ligne d'une organisation ou d'un espace de travail (en retrait). */
@Composable
internal fun TenantRow(tenant: TenantDto, current: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !current, onClick = onClick)
            .padding(start = if (tenant.isWorkspace) 34.dp else 14.dp, end = 14.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(if (tenant.isWorkspace) Icons.Filled.Workspaces else Icons.Filled.Business, null, Modifier.size(20.dp),
            tint = if (current) KrmTheme.success else KrmTheme.Gray.g500)
        Text(tenant.name ?: tenant.slug ?: "", Modifier.weight(1f), color = KrmTheme.Gray.g900,
            style = KrmTheme.font(15, if (current) FontWeight.SemiBold else FontWeight.Normal))
        if (current) Icon(Icons.Filled.CheckCircle, "Organisation active", Modifier.size(18.dp), tint = KrmTheme.success)
    }
}

@Composable
private fun MoreActionRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = KrmTheme.Gray.g600)
        Text(label, Modifier.weight(1f), color = KrmTheme.Gray.g900, style = KrmTheme.bodyFont)
        Icon(Icons.Filled.ChevronRight, null, tint = KrmTheme.Gray.g300)
    }
}

/**
 * Onglet « Plus » : modules hors barre, personnalisation, comptes, organisations, partage de
 * position, mise à jour de l'appli, journal des plantages et déconnexion.
 */
@Composable
fun MoreScreen(nav: NavController, moreModules: List<KrmModule>) {
    val store = LocalAuthStore.current
    val primary = store.primaryColor
    val confirmRemove = remember { mutableStateOf<SessionStore.Session?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(KrmTheme.spacing),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Plus", color = KrmTheme.Gray.g900, style = KrmTheme.titleFont)
        if (moreModules.isNotEmpty()) {
            KrmSectionLabel("Modules")
            KrmCard(padding = 0.dp) { MoreModuleItems(moreModules, nav, primary)(this) }
        }
        KrmCard(padding = 0.dp) { CustomizeEntry(nav, primary, store)(this) }
        KrmSectionLabel("Comptes")
        KrmCard(padding = 0.dp) { MoreAccountsSection(store, confirmRemove, primary) }
        if (store.canSwitchTenant) {
            KrmSectionLabel("Organisations")
            KrmCard(padding = 0.dp) { MoreTenantsSection(store) }
        }
        LocationPrivacySection()
        AppUpdateSection()
        JulesMemorySettingsSection(nav, store.session)
        JulesInstructionsSettingsRow(nav, store.session, true)
        KrmCard(padding = 0.dp) {
            MoreActionRow(Icons.Filled.BugReport, "Journal des plantages") { nav.navigate("crash_log") }
            MoreActionRow(Icons.AutoMirrored.Filled.Logout, "Se déconnecter") { store.logout() }
        }
    }
    confirmRemove.value?.let { account ->
        AlertDialog(
            onDismissRequest = { confirmRemove.value = null },
            title = { Text("Retirer ce compte ?") },
            text = { Text("${account.userLabel ?: account.email ?: account.clientCode} sera déconnecté de cet appareil.") },
            confirmButton = {
                TextButton(onClick = { confirmRemove.value = null; store.removeAccount(account.id) }) { Text("Retirer") }
            },
            dismissButton = { TextButton(onClick = { confirmRemove.value = null }) { Text("Annuler") } },
        )
    }
}
