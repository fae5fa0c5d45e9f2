package com.renmefen.mobile.ui.shell

/** Mode de confirmation : OUI/NON pur ou saisie requise. */
internal enum class JulesOwnConfirm { YES_NO, NEEDS_INPUT }
