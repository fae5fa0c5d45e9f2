/*
 * Lays out a multi-line instruction field and a button that asks for the current AI analysis to be
 * refined. The instruction text lives in the caller's refineTextState. The button forwards that
 * holder to refine, with the analysis, busy, error and name holders. The analysis parameter here
 * only gates the button. refine itself receives the analysis through analysisState, not through
 * that parameter.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import kotlinx.coroutines.CoroutineScope

@Composable
            internal fun LazyItemScope.AppelOffreAiRefineItem(
                analysis: AoAnalysis,
                repository: AoAiRepository,
                scope: CoroutineScope,
                store: AuthStore,
                refineTextState: MutableState<String>,
                busyState: MutableState<Boolean>,
                analysisState: MutableState<AoAnalysis?>,
                errorState: MutableState<String?>,
                nameState: MutableState<String>,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each keystroke writes straight back into refineTextState, so the text
                        // refine reads is the one on screen. The field shows at least two lines
                        // for longer instructions.
                        KrmTextField(
                            label = "Affiner la proposition",
                            value = refineTextState.value,
                            onValueChange = { refineTextState.value = it },
                            placeholder = "Ex. Ne garde que la section plomberie",
                            singleLine = false,
                            minLines = 2,
                        )
                        // Enabled only when three things hold: the instruction has non-blank text,
                        // busyState is false, and the analysis carries an analysisId. An analysis
                        // whose analysisId is null keeps the button disabled whatever is typed.
                        // While busy, the label shrinks to an ellipsis.
                        KrmSecondaryButton(
                            text = if (busyState.value) "…" else "Affiner",
                            icon = Icons.Filled.AutoAwesome,
                            enabled = refineTextState.value.isNotBlank() && !busyState.value && analysis.analysisId != null,
                            onClick = {
                                refine(
                                    repository,
                                    scope,
                                    analysisState,
                                    busyState,
                                    errorState,
                                    refineTextState,
                                    nameState,
                                    store,
                                )
                            },
                        )
                    }
            }
