package com.renmefen.mobile.data

import kotlinx.coroutines.CompletableDeferred

/**
 * État emballé POUR LA FEUILLE : contient le challenge visible, la session et le [CompletableDeferred] complété par
 * l'issue de la confirmation.
 */
class StepUpPrompt(
    val info: StepUpInfo,
    val session: SessionStore.Session,
    val done: CompletableDeferred<Boolean>,
)
