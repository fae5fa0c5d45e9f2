package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder

/**
 * Module registry entry: identity, gating and navigation of one shell module.
 */
data class KrmModule(
    val id: String,
    val title: String,
    val icon: ImageVector,
    val requiredModule: String? = null,
    val requiredPermission: String? = null,
    val requiredCapability: String? = null,
    val showInTabBar: Boolean = true,
    val layoutManaged: Boolean = true,
    /** Layout-registry ID this module answers to; defaults to [id]. */
    val layoutId: String = id,
    val layoutCapability: String? = null,
    val permissionCapability: String? = null,
    /** Registry ID used for lookups; defaults to [layoutId]. */
    val registryId: String? = layoutId,
    val permissionFromRegistry: Boolean = false,
    val content: @Composable (NavController) -> Unit,
    val routes: NavGraphBuilder.(NavController) -> Unit = {},
)
