/*
 * Renders the attachments header row of an intervention detail list and, for users allowed to
 * manage attachments, the entry point for adding one. The menu's open flag and the busy flag are
 * MutableState values owned by the caller, so this row, its dropdown and the menu items all read
 * and write the same state. The launchers and the camera file holder are passed unchanged to
 * AttachMenuItems, which builds the menu entries.
 */
package com.renmefen.mobile.ui.interventions

import com.renmefen.mobile.ui.tickets.AttachButtonIcon
import com.renmefen.mobile.ui.tickets.AttachMenuItems
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.theme.KrmTheme
import java.io.File

/**
 * Section « Pièces jointes » : titre + compteur, et un bouton « + » qui ouvre
 * le menu d'ajout (appareil photo, galerie, document). Menu en haut à gauche.
 * Le bouton n'apparaît que si [canManage] et reste désactivé pendant la
 * préparation d'une pièce jointe.
 */
class InterventionDetailAttachmentsItem(
    private val detail: InterventionDetail,
    private val canManage: Boolean,
    private val attachMenu: MutableState<Boolean>,
    private val preparing: MutableState<Boolean>,
    private val primary: androidx.compose.ui.graphics.Color,
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val docPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val cameraFile: MutableState<File?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A null attachments list counts as zero, so the label shows "0". The weight of 1f
            // makes the label fill the row and pushes the button to the end.
            KrmSectionLabel("Pièces jointes", modifier = Modifier.weight(1f).padding(0.dp), trailing = (detail.attachments?.size ?: 0).toString())
            if (canManage) {
                Box(contentAlignment = Alignment.TopStart) {
                    // Reading preparing.value here recomposes the button whenever preparation
                    // starts or ends.
                    IconButton(onClick = { attachMenu.value = true }, enabled = !preparing.value) {
                        AttachButtonIcon(primary)
                    }
                    // A dismissal, such as a tap outside the menu, clears the same flag the button
                    // sets, so the menu stays open only while attachMenu is true.
                    DropdownMenu(expanded = attachMenu.value, onDismissRequest = { attachMenu.value = false }, containerColor = KrmTheme.cardBackground) {
                        // attachMenu and cameraFile are handed on, so the items work on the same
                        // shared state as this row.
                        with(AttachMenuItems(context, cameraLauncher, photoPicker, docPicker, attachMenu, cameraFile)) { Content() }
                    }
                }
            }
        }
    }
}
