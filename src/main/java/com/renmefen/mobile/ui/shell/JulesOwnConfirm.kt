package com.renmefen.mobile.ui.shell

/** Mode de confirmation : OUI/NON pur ou saisie requise. */
enum class JulesOwnConfirm { YES_NO, NEEDS_INPUT }
