/*
 * Shows one secondary button that navigates to the reviews route for this instruction, built as
 * "jules_instruction_reviews/" followed by the instruction's uuid.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.KrmSecondaryButton

/** Ouvre l'écran de contrôle des mails déjà reçus pour cette instruction
 *  (JulesInstructionReviewsScreen). */
internal class JulesInstructionOpenControlButton(
    private val nav: NavController,
    private val instruction: InstructionDto,
    private val busyState: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
                    // The button is disabled while busyState is true; NavController.navigate
                    // throws if no destination matches this route string.
                    KrmSecondaryButton(
                        text = T.first("open_control", "actions.open_control", "reviews.open_control")
                            ?: "Contrôler les mails déjà reçus",
                        enabled = !busyState.value,
                        onClick = {
                            nav.navigate("jules_instruction_reviews/${instruction.uuid}")
                        },
                    )
    }
}
