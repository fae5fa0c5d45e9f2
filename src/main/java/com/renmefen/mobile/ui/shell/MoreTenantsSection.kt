package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.TenantDto
import com.renmefen.mobile.ui.components.KrmDivider

/** Tenants you can switch to. Each organization is followed by its own
 * workspaces; workspaces without a listed parent organization come last. */
@Composable
internal fun ColumnScope.MoreTenantsSection(store: AuthStore) {
    val currentUuid = store.session?.tenantUuid
    val orgs = store.tenants.filter { !it.isWorkspace }
    // Without this list, a workspace whose parent is not listed would be dropped.
    val orphans = store.tenants.filter { it.isWorkspace && orgs.none { org -> org.uuid == it.parentUuid } }
    // Example: orgs A and B, workspace a1 under A, and workspace x with an unlisted parent give A,
    // a1, B, x.
    val ordered: List<TenantDto> = orgs.flatMap { org ->
        listOf(org) + store.tenants.filter { it.isWorkspace && it.parentUuid == org.uuid }
    } + orphans
    ordered.forEachIndexed { i, tenant ->
        val isCurrent = tenant.uuid == currentUuid
        TenantRow(
            tenant = tenant,
            current = isCurrent,
            onClick = remember(store, tenant) { { store.switchTenant(tenant) } },
        )
        // No divider follows the last row.
        if (i < ordered.lastIndex) {
            // The divider depends on whether the next row is a workspace.
            val nextIsWorkspace = ordered[i + 1].isWorkspace
            KrmDivider(indent = if (nextIsWorkspace) 60.dp else 46.dp)
        }
    }
}
