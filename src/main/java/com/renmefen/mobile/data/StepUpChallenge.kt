package com.renmefen.mobile.data

/** Confirme le step-up auprès de [StepUpGate]. */
internal suspend fun stepUpChallenge(session: SessionStore.Session, info: StepUpInfo): Boolean =
    StepUpGate.challenge(session, info)
