package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState

/** Action au choix d'une cible pour la liaison d'un e-mail : renvoie le type courant et la cible au callback. */
internal fun linkPickAction(onPick: (String, LinkableHit) -> Unit, hit: LinkableHit, kindState: MutableState<String>): () -> Unit = { onPick(kindState.value, hit) }
