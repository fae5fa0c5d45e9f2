package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.theme.KrmTheme

/** Teinte claire bleue des tuiles chiffrées. */
internal val BlueL = Color(0xFFDBEAFE)

/** Teinte claire « OK » (vert) des tuiles chiffrées. */
internal val OKL = Color(0xFFDCFCE7)

/** Rouge d'alerte des actions destructives. */
internal val Danger: Color get() = KrmTheme.danger

/** Apparence d'une fiche AO selon son statut. */
internal class AoLook(val status: String?) {
    companion object {
        val Soumis = AoLook("soumis")
    }
}

internal fun aoLook(d: AoDetail) = AoLook(d.status)

/** Initiales d'un nom (« Jean Dupont » → « JD »), « ? » sans nom. */
internal fun StyledInitials(name: String?): String =
    name?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }?.take(2)?.joinToString("") { it.take(1).uppercase() }
        ?.ifEmpty { null } ?: "?"

/** Rappel d'identité de l'AO : objet, statut, échéance de remise et budget. */
@Composable
internal fun AoDetailHeader(look: AoLook, uuid: String, dateRemise: String?, budget: Double?, title: String?) {
    KrmCard {
        Text(title ?: "Appel d'offres", color = KrmTheme.Gray.g900, style = KrmTheme.font(16, FontWeight.Bold))
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            KrmBadge(look.status, aoStatusLabel(look.status), domain = "appel_offre_status", key = aoStatusKey(look.status))
            AoEcheancePill(dateRemise, look.status in AO_OPEN_STATUSES)
            budget?.let { Text(docFmtMoney(it, null) ?: "", color = KrmTheme.Gray.g600, style = KrmTheme.captionFont) }
        }
    }
}

/** Carte de tuiles chiffrées côte à côte. */
@Composable
internal fun AoStatCard(columns: Int, content: @Composable RowScope.() -> Unit) {
    KrmCard(padding = 8.dp) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** Tuile chiffrée : libellé et valeur sur fond [tone]. */
@Composable
internal fun RowScope.AoStatCell(label: String, value: String, tone: Color, index: Int = 0) {
    Column(Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(tone).padding(10.dp)) {
        Text(value, color = KrmTheme.Gray.g900, style = KrmTheme.font(16, FontWeight.Bold))
        Text(label, color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
    }
}

/** Panneau d'un rôle : icône, titre, effectif, puis les personnes. */
@Composable
internal fun TeamRolePanel(title: String, count: Int, subtitle: String?, icon: @Composable () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    KrmCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            icon()
            Text("$title ($count)", color = KrmTheme.Gray.g800, style = KrmTheme.font(14, FontWeight.SemiBold), modifier = Modifier.weight(1f))
        }
        subtitle?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
        Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}

/** Une personne : pastille d'initiales, nom, rôle, actions en fin de ligne. */
@Composable
internal fun AoTeamPerson(index: Int, initials: String, name: String, role: String?, trailing: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.size(34.dp).clip(CircleShape).background(KrmTheme.Orange.o50), contentAlignment = Alignment.Center) {
            Text(initials, color = KrmTheme.Orange.o600, style = KrmTheme.font(12, FontWeight.Bold))
        }
        Column(Modifier.weight(1f)) {
            Text(name, color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.SemiBold))
            role?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
        }
        trailing()
    }
}

/** Erreur de chargement et bouton « Réessayer ». */
@Composable
internal fun ErrorBlock(message: String?, onRetry: () -> Unit) {
    Column(Modifier.padding(KrmTheme.spacing)) {
        KrmErrorBanner(message ?: "Erreur inconnue.")
        TextButton(onClick = onRetry) { Text("Réessayer") }
    }
}
