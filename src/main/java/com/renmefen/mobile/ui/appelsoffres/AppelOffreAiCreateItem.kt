/*
 * Renders the button that turns the current AI analysis into a tender, placed as one item of a
 * lazy list. The caller owns every MutableState holder. This item only reads the busy and name
 * holders to drive the button's look. On tap, it hands all the holders to create, along with the
 * repository, coroutine scope, navigator and auth store.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope

@Composable
            internal fun LazyItemScope.AppelOffreAiCreateItem(
                repository: AoAiRepository,
                scope: CoroutineScope,
                nav: NavController,
                store: AuthStore,
                busyState: MutableState<Boolean>,
                nameState: MutableState<String>,
                analysisState: MutableState<AoAnalysis?>,
                errorState: MutableState<String?>,
                createDevisState: MutableState<Boolean>,
            ) {
                // While busyState is true, the label reads "Création…", a spinner shows and the
                // button is disabled, so further taps are ignored. A blank or whitespace-only name
                // also keeps it disabled.
                KrmPrimaryButton(
                    text = if (busyState.value) "Création…" else "Créer l'appel d'offres",
                    icon = Icons.Filled.FactCheck,
                    loading = busyState.value,
                    enabled = nameState.value.isNotBlank() && !busyState.value,
                    onClick = {
                        create(
                            repository,
                            scope,
                            analysisState,
                            nav,
                            busyState,
                            errorState,
                            nameState,
                            createDevisState,
                            store,
                        )
                    },
                )
            }
