/*
 * Wraps the customer's detail content in a card with 14 dp padding, as one lazy list item.
 */
package com.renmefen.mobile.ui.customers

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmCard

/* Encadré Fiche : informations du client */
@Composable
@Suppress("ComposableNaming")
fun LazyItemScope.`CustomerDetailCardItem`(detail: CustomerDetail, primary: androidx.compose.ui.graphics.Color, context: Context): Unit {
    KrmCard(padding = 14.dp) {
       // The detail, colour and context go straight to detailCardContent, which builds what is
       // inside; this wrapper adds only the card frame.
       detailCardContent(detail, primary, context)
    }
}
