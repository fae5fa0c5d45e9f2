package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

// ── Obligations ──────────────────────────────────────────────────────────────

class AffaireObligationsItem(private val uuid: String, private val obligations: List<AffaireObligation>, private val canObligations: Boolean, private val canManageObligations: Boolean, private val canAddObligation: Boolean, private val fieldRepo: AffaireFieldRepository?, private val canDeleteObligation: Boolean, private val repo: AffaireRepository, private val detail: MutableState<AffaireDetail?>, private val store: AuthStore, private val error: MutableState<String?>, private val loading: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        // Manage permission alone also allows viewing. Add and delete callbacks are null without
        // their permission. With a null fieldRepo they still exist but do nothing. Any change
        // reloads the whole detail through loadAffaireDetail.
        AffaireObligationsSection(uuid = uuid, obligations = obligations, canView = canObligations || canManageObligations, onAdd = if (canAddObligation) { label, rp, due -> fieldRepo?.addObligation(uuid, label, rp, due) } else null, onDelete = if (canDeleteObligation) { id -> fieldRepo?.deleteObligation(uuid, id) } else null, canAdd = canAddObligation, canDelete = canDeleteObligation, onChanged = { loadAffaireDetail(repo, uuid, store, error, detail, loading) })
    }

}
