/*
 * Renders a secondary button with an email icon as a lazy list item, and a tap asks to email this
 * customer through a shared flag.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.ui.components.KrmSecondaryButton

/* Bouton : envoi d'un e-mail au client */
@Composable
@Suppress("ComposableNaming")
fun LazyItemScope.`EmailButtonItem`(emailing: MutableState<Boolean>): Unit {
    // The click only sets emailing to true and never clears it, so repeated taps leave it true
    // until other code resets it.
    KrmSecondaryButton(text = "Envoyer un e-mail au client", onClick = { emailing.value = true }, icon = Icons.Filled.Email)
}
