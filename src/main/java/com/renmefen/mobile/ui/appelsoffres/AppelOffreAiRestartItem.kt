/*
 * Shows a button that resets the AI tender flow by clearing the analysis and the name held by the
 * caller. It is disabled while busyState is true.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmSecondaryButton

@Composable
            internal fun LazyItemScope.AppelOffreAiRestartItem(
                busyState: MutableState<Boolean>,
                analysisState: MutableState<AoAnalysis?>,
                nameState: MutableState<String>,
            ) {
                // Emptying the name also disables the create button, since that button needs a
                // non-blank name.
                KrmSecondaryButton(
                    text = "Recommencer",
                    enabled = !busyState.value,
                    onClick = {
                        analysisState.value = null
                        nameState.value = ""
                    },
                )
            }
