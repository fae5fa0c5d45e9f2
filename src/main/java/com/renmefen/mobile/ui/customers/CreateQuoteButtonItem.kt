/*
 * Renders a secondary button with an add icon as a lazy list item, and a tap asks for a new quote
 * for this customer by setting a shared flag.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.ui.components.KrmSecondaryButton

/* Bouton : nouveau devis pour ce client */
@Suppress("ComposableNaming")
@Composable
fun LazyItemScope.`CustomerFx_CreateQuoteButton`(creatingDoc: MutableState<Boolean>) {
   // The click only sets creatingDoc to true and never clears it, so the flag stays true until
   // other code resets it.
   KrmSecondaryButton(text = "Nouveau devis pour ce client", onClick = { creatingDoc.value = true }, icon = Icons.Filled.Add)
}
