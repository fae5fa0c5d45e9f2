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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme

/** Connexion à l'instance résolue : e-mail et mot de passe. */
@Composable
fun ColumnScope.LoginScreen() {
    val store = LocalAuthStore.current
    val session = store.session
    var email by rememberSaveable { mutableStateOf(session?.email.orEmpty()) }
    var password by rememberSaveable { mutableStateOf("") }
    Text("Connexion", style = KrmTheme.titleFont, color = KrmTheme.Gray.g900)
    session?.let { s ->
        Text(s.tenantName ?: s.clientCode, style = KrmTheme.bodyFont, color = KrmTheme.Gray.textMuted)
    }
    KrmTextField(
        value = email,
        onValueChange = { email = it },
        label = "E-mail",
        singleLine = true,
        keyboardType = KeyboardType.Email,
    )
    KrmTextField(
        value = password,
        onValueChange = { password = it },
        label = "Mot de passe",
        singleLine = true,
        keyboardType = KeyboardType.Password,
        visualTransformation = PasswordVisualTransformation(),
    )
    store.errorMessage?.let { KrmErrorBanner(it, Modifier.fillMaxWidth()) }
    KrmPrimaryButton(
        "Se connecter",
        Modifier.fillMaxWidth(),
        loading = store.busy,
        enabled = email.isNotBlank() && password.isNotEmpty() && !store.busy,
        onClick = { store.login(email.trim(), password) },
    )
    KrmSecondaryButton("Changer de code client", Modifier.fillMaxWidth(), onClick = { store.changeCode() })
}
