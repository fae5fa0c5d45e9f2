/*
 * Turns server icon names into Material filled vectors. forMaterial trims and lowercases a name,
 * then looks it up in a table built lazily on first use, and returns null for unknown names. table
 * builds an id-to-vector map from the registry's icons and caches it by registry version. Because
 * table is @Synchronized on the object, the check-then-store of the two cache fields happens under
 * one lock.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Map as MapIcon
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warehouse
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector

import com.renmefen.mobile.data.ServerModuleIcon
import com.renmefen.mobile.data.ServerModuleRegistry

/**
 * Résout les icônes des modules serveur vers les icônes Material. Une icône
 * inconnue n'est pas reprise dans la table.
 */
object ServerModuleIcons {
    /**
     * Keys are lowercase snake_case to match the normalisation in forMaterial. For example, " Home
     * " becomes "home", which resolves to Home. Any name not listed here resolves to null.
     */
    private val material: Map<String, ImageVector> by lazy {
        // Inside with(Icons.Filled), bare names resolve to filled icons. TrendingUp is the
        // exception and is taken explicitly from the auto-mirrored set. MapIcon is an import alias
        // so it does not clash with Kotlin's Map type.
        with(Icons.Filled) {
            mapOf(
                "wb_sunny" to WbSunny,
                "home" to Home,
                "task_alt" to TaskAlt,
                "calendar_month" to CalendarMonth,
                "trending_up" to Icons.AutoMirrored.Filled.TrendingUp,
                "business" to Business,
                "description" to Description,
                "construction" to Construction,
                "fact_check" to FactCheck,
                "schedule" to Schedule,
                "groups" to Groups,
                "build" to Build,
                "handyman" to Handyman,
                "verified_user" to VerifiedUser,
                "autorenew" to Autorenew,
                "account_tree" to AccountTree,
                "map" to MapIcon,
                "forum" to Forum,
                "email" to Email,
                "event" to Event,
                "directions_car" to DirectionsCar,
                "folder" to Folder,
                "folder_open" to FolderOpen,
                "inventory_2" to Inventory2,
                "warehouse" to Warehouse,
                "confirmation_number" to ConfirmationNumber,
                "account_balance" to AccountBalance,
                "bar_chart" to BarChart,
                "badge" to Badge,
                "campaign" to Campaign,
                "receipt" to Receipt,
                "request_quote" to RequestQuote,
                "auto_awesome" to AutoAwesome,
                "settings" to Settings,
            )
        }
    }

    /** Résout un nom d'icône Material → vecteur ; null = nom inconnu ou absent. */
    fun forMaterial(name: String?): ImageVector? = name?.trim()?.lowercase()?.let { material[it] }

    /** Table id → vecteur depuis le registry ; cache clé sur son `version`. */
    @Synchronized
    fun table(registry: ServerModuleRegistry): Map<String, ImageVector> {
        val v = registry.version
        // A cache hit needs a non-null version equal to the stored one. A registry without a
        // version is rebuilt on every call.
        if (v != null && v == cachedVersion) return cachedTable
        // A null icon list yields an empty table rather than an error.
        val table = (registry.icons ?: emptyList()).mapNotNull { icon ->
            val id = icon.id ?: return@mapNotNull null
            // Icons with a null id, or with a material name that does not resolve, are dropped. If
            // two icons share an id, toMap keeps the later one.
            forMaterial(icon.material)?.let { id to it }
        }.toMap()
        // A table built without a version is returned but not stored, so the previously cached
        // version and table stay in place.
        if (v != null) {
            cachedVersion = v
            cachedTable = table
        }
        return table
    }

    /**
     * The initial null never matches, because the hit check requires a non-null version.
     */
    private var cachedVersion: String? = null
    /**
     * This field is only replaced together with cachedVersion. It is returned as-is on a cache
     * hit.
     */
    private var cachedTable: Map<String, ImageVector> = emptyMap()
}
