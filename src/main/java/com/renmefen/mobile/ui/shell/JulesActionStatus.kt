package com.renmefen.mobile.ui.shell

/** Statut d'une action de Jules. */
enum class JulesActionStatus { PENDING, CONFIRMING, DONE, FAILED, CANCELLED }
