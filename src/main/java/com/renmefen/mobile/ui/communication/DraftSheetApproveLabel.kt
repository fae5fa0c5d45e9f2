package com.renmefen.mobile.ui.communication

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.renmefen.mobile.ui.theme.KrmTheme

/** Libellé du bouton de confirmation d'envoi d'un brouillon. */
@Composable
internal fun DraftSheetApproveLabel() = Text("Envoyer", color = KrmTheme.danger)
