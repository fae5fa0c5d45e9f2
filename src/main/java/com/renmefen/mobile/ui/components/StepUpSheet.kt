package com.renmefen.mobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import com.renmefen.mobile.data.StepUpGate
import com.renmefen.mobile.data.StepUpLogic
import com.renmefen.mobile.data.StepUpOutcome
import com.renmefen.mobile.data.StepUpPrompt
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hôte de la re-vérification d'identité : il observe [StepUpGate] et affiche le dialogue de saisie
 * quand une opération sensible attend le mot de passe.
 *
 * Saisie du mot de passe (masqué ; `SecureOn` = anti-capture) puis du code OTP si le serveur
 * l'exige. Le secret est transmis à [StepUpGate.submit].
 *
 * Anti force-brute : champs et bouton d'annulation désactivés pendant la requête, et verrouillage
 * TOTAL à l'épuisement des tentatives (seule la fermeture reste possible).
 */
@Composable
fun StepUpHost() {
    // Nothing is drawn while no re-verification is pending.
    val prompt = StepUpGate.prompt ?: return
    StepUpDialog(prompt)
}

/**
 * Boîte de dialogue de saisie : le corps est affiché sur le fond `KrmTheme.cardBackground`,
 * l'explication vient de [StepUpTexts].
 */
@Composable
private fun StepUpDialog(prompt: StepUpPrompt) {
    val scope = rememberCoroutineScope()
    // État local au prompt (réinitialisé si une autre relance redemande un mot de passe).
    val password = remember(prompt) { mutableStateOf("") }
    val otp = remember(prompt) { mutableStateOf("") }
    // OTP demandé d'emblée selon [StepUpLogic.asksOtpUpFront].
    val askOtp = remember(prompt) { mutableStateOf(StepUpLogic.asksOtpUpFront(prompt.info)) }
    val busy = remember(prompt) { mutableStateOf(false) }
    val error = remember(prompt) { mutableStateOf<String?>(null) }
    val locked = remember(prompt) { mutableStateOf(false) }

    val properties = DialogProperties(
        dismissOnClickOutside = false, // jamais de fermeture involontaire d'une re-vérification
        // FLAG_SECURE sur la fenêtre du dialogue (anti-capture).
        securePolicy = SecureFlagPolicy.SecureOn,
    )
    AlertDialog(
        onDismissRequest = {
            // Annulation : les saisies sont effacées puis le prompt est annulé.
            password.value = ""
            otp.value = ""
            StepUpGate.cancel(prompt)
        },
        title = {
            Text(
                text = "Confirmer votre identité",
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = StepUpTexts.explanation(prompt.info),
                    style = KrmTheme.captionFont,
                    color = KrmTheme.Gray.g600,
                )
                // The banner shows only while a message is set, and each new submit clears it.
                error.value?.let { KrmErrorBanner(it) }
                KrmTextField(
                    label = "Mot de passe",
                    value = password.value,
                    onValueChange = { password.value = it },
                    isPassword = true,
                    enabled = !busy.value && !locked.value,
                    imeAction = if (askOtp.value) ImeAction.Next else ImeAction.Done,
                    onImeAction = if (askOtp.value) null else ({ submit(scope, busy, locked, error, prompt, password, otp, askOtp) }),
                )
                if (askOtp.value) {
                    KrmTextField(
                        label = "Code d'authentification",
                        value = otp.value,
                        onValueChange = { value -> if (value.length <= 20) otp.value = value },
                        placeholder = "123456",
                        enabled = !busy.value && !locked.value,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Done,
                        onImeAction = { submit(scope, busy, locked, error, prompt, password, otp, askOtp) },
                    )
                }
            }
        },
        confirmButton = {
            KrmPrimaryButton(
                text = when {
                    // This label stays while the button is disabled, explaining why it cannot be
                    // used.
                    locked.value -> "Réessayez plus tard"
                    askOtp.value -> "Confirmer le code"
                    else -> "Confirmer"
                },
                onClick = { submit(scope, busy, locked, error, prompt, password, otp, askOtp) },
                enabled = !busy.value && !locked.value,
                loading = busy.value,
            )
        },
        dismissButton = {
            TextButton(
                onClick = {
                    password.value = ""
                    otp.value = ""
                    StepUpGate.cancel(prompt)
                },
                enabled = !busy.value,
            ) { Text("Annuler", color = KrmTheme.Gray.g700) }
        },
        containerColor = KrmTheme.cardBackground,
        properties = properties,
    )
}

/** Validation. Verrou anti-réentrance (`busy`) ; aucun effet quand verrouillé ou requête en cours. */
private fun submit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    locked: MutableState<Boolean>,
    error: MutableState<String?>,
    prompt: StepUpPrompt,
    password: MutableState<String>,
    otp: MutableState<String>,
    askOtp: MutableState<Boolean>,
) {
    // Blocks re-entry, because the keyboard Done action and the button can both fire. Once locked,
    // no further attempt is possible in this prompt.
    if (busy.value || locked.value) return
    busy.value = true
    // Clears the old message so it does not stay on screen during the new request.
    error.value = null
    scope.launch {
        val result = StepUpGate.submit(
            prompt,
            password.value,
            if (askOtp.value) otp.value else null,
        )
        when (result) {
            is StepUpOutcome.Success -> {
                // Secrets are wiped from memory on success.
                password.value = ""
                otp.value = ""
            }
            is StepUpOutcome.NeedOtp -> {
                // The password is kept, so the next submit sends it again together with the code.
                // The server message explains why a code is now needed.
                askOtp.value = true
                error.value = result.message
            }
            is StepUpOutcome.Failure -> {
                error.value = result.message
                // Échec non réessayable = verrouillage total : seule la fermeture reste possible.
                if (!result.retryable) locked.value = true
                // Only the code is cleared, so the user can type a new one without re-entering the
                // password.
                if (askOtp.value) otp.value = ""
            }
        }
        // Reset after every outcome, so the fields and button are usable again unless locked was
        // set.
        busy.value = false
    }
}
