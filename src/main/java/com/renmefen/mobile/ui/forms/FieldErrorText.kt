@file:JvmName("FormFieldErrorsKt")

package com.renmefen.mobile.ui.forms

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.renmefen.mobile.ui.theme.KrmTheme

/** Libellé d'erreur sous un champ ; rien n'est affiché si le message est vide. */
@Composable
fun FieldErrorText(message: String?) {
    if (!message.isNullOrBlank()) {
        Text(message, color = KrmTheme.danger, style = KrmTheme.captionFont)
    }
}
