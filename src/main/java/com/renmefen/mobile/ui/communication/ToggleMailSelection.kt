/*
 * Returns a lambda that removes mail.uuid from the selection when sel is true and adds it
 * otherwise.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState

internal fun ToggleMailSelection(
    sel: Boolean,
    mail: MailItem,
    selectedState: MutableState<Set<String>>,
) = { selectedState.value = if (sel) selectedState.value - mail.uuid else selectedState.value + mail.uuid }
