/*
 * A callback that asks the repository to reject one material entry through projRun. It passes the
 * success message and the reload callback to projRun.
 */
package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope

/** Refuse une imputation matière. */
private class RejectMaterialAction(
    private val repo: ProjectRepository?,
    private val scope: CoroutineScope,
    private val store: AuthStore,
    private val report: (String?, String?) -> Unit,
    private val reload: () -> Unit,
    private val uuid: String,
    private val material: ProjectMaterial,
) : () -> Unit {
    override fun invoke() {
        // When the repository is null, invoking this callback does nothing.
        val r = repo ?: return
        projRun(scope, store, report, "Imputation refusée.", reload) {
            r.rejectMaterial(uuid, material.id)
        }
    }
}
