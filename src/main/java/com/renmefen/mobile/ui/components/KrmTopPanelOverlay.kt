/*
 * Shows a full-screen panel that slides up from the bottom edge and back down when closed, plus a
 * drag modifier that calls a callback after a long enough downward drag. The overlay keeps one
 * transition state across recompositions and composes nothing once fully hidden. The modifier only
 * reports the gesture; the caller must set open to false for the panel to leave.
 */
package com.renmefen.mobile.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Plein écran qui glisse du bas ; le contenu est placé en haut de la colonne.
 * imePadding + navigationBarsPadding pour le clavier et la barre d’accueil.
 */
@Composable
fun KrmTopPanelOverlay(
  open: Boolean,
  modifier: Modifier = Modifier,
  content: @Composable ColumnScope.() -> Unit,
) {
  // Remembered so the animation state survives recompositions; starting at false makes the first
  // open animate in.
  val visibleState = remember { MutableTransitionState(false) }
  visibleState.targetState = open
  // Stays true during the slide-out, because currentState remains true until the exit finishes, so
  // the panel is not cut off mid-animation.
  val shouldShow = visibleState.currentState || visibleState.targetState
  if (!shouldShow) return

  // Both offsets equal the full height, so the panel enters from and exits below the bottom edge.
  AnimatedVisibility(
    visibleState = visibleState,
    enter = slideInVertically(initialOffsetY = { fullHeight -> fullHeight }),
    exit = slideOutVertically(targetOffsetY = { fullHeight -> fullHeight }),
  ) {
    // Used with a null indication so that absorbing clicks shows no ripple.
    val iosInteractionSource = remember { MutableInteractionSource() }
    Column(
      modifier =
        modifier
          .fillMaxSize()
          .background(KrmTheme.pageBackground)
          // Absorbe les clics pour qu'ils n'atteignent pas l'écran en dessous.
          .clickable(
            interactionSource = iosInteractionSource,
            indication = null,
            onClick = {},
          )
          .imePadding()
          .navigationBarsPadding(),
    ) {
      content()
    }
  }
}

/** Ferme la feuille sur un glissé vers le bas au-delà de 56 dp. */
fun Modifier.krmSwipeDownToDismiss(onDismiss: () -> Unit): Modifier =
  pointerInput(onDismiss) {
    // Converted with the current density, e.g. 56 dp at density 2.0 gives 112 px.
    val thresholdPx = 56.dp.toPx()
    // Net vertical distance, with downward positive. Dragging 80 px down then 40 px up leaves 40
    // px, below 112 px, so there is no dismiss.
    var totalY = 0f
    // Only downward deltas are consumed, so upward movement stays unconsumed for other handlers.
    detectVerticalDragGestures(
      onDragStart = { totalY = 0f },
      onDragEnd = {
        if (totalY > thresholdPx) onDismiss()
        totalY = 0f
      },
      onDragCancel = { totalY = 0f },
      onVerticalDrag = { change, amount ->
        totalY += amount
        if (amount > 0f) change.consume()
      },
    )
  }
