package com.renmefen.mobile.ui.communication

import androidx.compose.material3.SnackbarHostState

/** Affiche un message de synchronisation dans le Snackbar. */
internal suspend fun showSyncSnackbar(snackbar: SnackbarHostState, msg: String) { snackbar.showSnackbar(msg) }
