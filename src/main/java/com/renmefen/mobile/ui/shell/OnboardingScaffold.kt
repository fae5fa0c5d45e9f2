/*
 * Lays out the sign-in screens as one full-screen column that clears the system bars and the
 * keyboard and scrolls vertically. The brand name, in the primary color, sits above the caller's
 * content, and the theme spacing separates every child.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.Brand
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/** Cadre des écrans de connexion : marque en tête, contenu en colonne défilante. */
@Composable
fun OnboardingScaffold(content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here. The insets come before the scroll, so the scrolling area stays
    // inside the system bars and above the keyboard. The 24/48dp padding comes after the scroll,
    // so it belongs to the scrolled content and scrolls with it.
    Column(
        Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
    ) {
        Text(Brand.NAME, style = KrmTheme.font(34, androidx.compose.ui.text.font.FontWeight.Bold), color = krmPrimary)
        content()
    }
}
