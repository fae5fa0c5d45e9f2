/*
 * Shows a fixed snackbar saying a new draft will be sent only after validation.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.material3.SnackbarHostState

internal suspend fun showDraftSnackbar(snackbar: SnackbarHostState) { snackbar.showSnackbar("Brouillon déposé : il partira après validation (Brouillons à valider).") }
