/*
 * Shows the first sign-in step inside the caller's column: a client code field handed to
 * store.resolve, with the store's error message and busy flag driving the banner and the main
 * button. Debug builds add a second field whose address goes straight to store.useDevServer,
 * skipping the code.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.renmefen.mobile.BuildConfig
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme

/** Premier écran : le code client, résolu par l'annuaire en l'adresse de l'instance. */
@Composable
fun ColumnScope.CodeScreen() {
    // Error, busy and cancel state all live in the store, so the screen redraws as resolve
    // progresses without holding any of that state itself.
    val store = LocalAuthStore.current
    // rememberSaveable keeps the typed code and address across configuration changes such as
    // rotation.
    var code by rememberSaveable { mutableStateOf("") }
    var devAddress by rememberSaveable { mutableStateOf("") }
    Text("Code client", style = KrmTheme.titleFont, color = KrmTheme.Gray.g900)
    Text("Saisissez le code fourni par votre entreprise.", style = KrmTheme.bodyFont, color = KrmTheme.Gray.textMuted)
    KrmTextField(
        value = code,
        onValueChange = { code = it },
        label = "Code client",
        singleLine = true,
    )
    // The banner shows whatever error the store holds, including one left over from a previous
    // attempt.
    store.errorMessage?.let { KrmErrorBanner(it, Modifier.fillMaxWidth()) }
    // Enabled only for a non-blank code while no request is running, so repeated taps cannot start
    // a second resolve. The code is passed as typed, without trimming.
    KrmPrimaryButton(
        "Continuer",
        Modifier.fillMaxWidth(),
        loading = store.busy,
        enabled = code.isNotBlank() && !store.busy,
        onClick = { store.resolve(code) },
    )
    // The cancel button appears only when the store allows leaving onboarding.
    if (store.canCancelOnboarding) {
        KrmSecondaryButton("Annuler", Modifier.fillMaxWidth(), onClick = { store.cancelOnboarding() })
    }
    // Build debug : instance de développement sans annuaire.
    if (BuildConfig.DEBUG) {
        Text("Serveur de développement", style = KrmTheme.headingFont, color = KrmTheme.Gray.g700)
        KrmTextField(
            value = devAddress,
            onValueChange = { devAddress = it },
            label = "Adresse (ex. localhost:8000)",
            singleLine = true,
        )
        // Like the main button, this one checks only that the address is not blank; the text is
        // passed as entered.
        KrmSecondaryButton(
            "Utiliser cette adresse",
            Modifier.fillMaxWidth(),
            enabled = devAddress.isNotBlank(),
            onClick = { store.useDevServer(devAddress) },
        )
    }
}
