package com.renmefen.mobile.data

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import com.renmefen.mobile.ui.theme.parseHexColor

/**
 * There is no default, so reading it outside a provider throws IllegalStateException.
 */
val LocalAuthStore: ProvidableCompositionLocal<AuthStore> = staticCompositionLocalOf<AuthStore> { error("AuthStore non fourni") }

/** Couleur lue depuis [hex], ou [fallback] si elle n'est pas interprétable. */
fun colorOr(hex: String?, fallback: Color): Color = parseHexColor(hex) ?: fallback
