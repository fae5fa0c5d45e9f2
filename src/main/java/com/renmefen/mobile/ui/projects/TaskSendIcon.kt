/*
 * Draws the icon of the comment send control from a shared sending flag. While the flag is true it
 * shows an 18 dp spinner, otherwise the filled Send icon, both tinted krmPrimary.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * The class holds the MutableState itself rather than its value. Content reads sending.value, so
 * the composition recomposes whenever the flag flips.
 */
internal class TaskSendIcon(private val sending: MutableState<Boolean>) {

    @Composable
    fun Content() {
        // Spinner while the comment is being sent, send icon otherwise
        if (sending.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = krmPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            // contentDescription gives the icon an accessibility label, and the spinner has none.
            Icon(Icons.Filled.Send, contentDescription = "Envoyer", tint = krmPrimary)
        }
    }
}
