/*
 * Connects the obligations of one appel d'offre to the shared AffaireObligationsSection by passing
 * it save, add, delete and reload callbacks built from the repository and caller-owned state. Add
 * and delete both run through obligationCall with the missing set, and when repo is null the safe
 * call skips the repository request. Reload hands detail, error and loading to loadAppelOffre.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.affaires.AffaireObligation
import com.renmefen.mobile.ui.affaires.AffaireObligationsSection

// List item showing the obligations of an appel d'offre; every action is remembered per repo/uuid.
@Composable
internal fun LazyItemScope.ObligationsItem(
  uuid: String,
  obligations: List<AffaireObligation>,
  canObligations: Boolean,
  missing: MutableState<Set<String>>,
  repo: AppelOffreRepository?,
  canObligationsAdd: Boolean,
  canObligationsDelete: Boolean,
  detail: MutableState<AoDetail?>,
  store: AuthStore,
  error: MutableState<String?>,
  loading: MutableState<Boolean>,
) {
      // Each remember returns the same lambda across recompositions until one of its keys changes.
      // The reload lambda is keyed on repo, detail, uuid and store rather than missing. Arguments
      // are positional, so their order must match the section's parameters.
      AffaireObligationsSection(
          uuid,
          obligations,
          canObligations,
          remember(missing, repo, uuid) { obligationSaveAction(repo, uuid, missing) },
          remember<suspend (String, Boolean, String) -> Unit>(missing, repo, uuid) {
            { label, rp, due ->
              obligationCall(missing) { repo?.addObligation(uuid, label, rp, due) }
            }
          },
          remember<suspend (Long) -> Unit>(missing, repo, uuid) {
            { id -> obligationCall(missing) { repo?.deleteObligation(uuid, id) } }
          },
          canObligationsAdd,
          canObligationsDelete,
          remember<suspend () -> Unit>(repo, detail, uuid, store) {
            { loadAppelOffre(repo, uuid, store, error, detail, loading) }
          },
      )
}
