package com.renmefen.mobile.ui.shell

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry

// Preference keys and sizes of the floating assistant button, and the mapping from a navigation
// back-stack entry to the AI screen context that the assistant receives.
private const val PREFS = "krm_ui"
private const val KEY_X = "assistant.fab.x"
private const val KEY_Y = "assistant.fab.y"

internal val FAB_SIZE = 54.dp
internal val FAB_MARGIN = 14.dp

internal fun fabPrefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

/**
 * Déduit le contexte d'empilage de chat depuis le back-stack/route courant.
 */
fun screenContextOf(entry: NavBackStackEntry?): AiScreenContext? {
    // A missing entry or a destination without a route yields no context, so the assistant gets
    // none.
    val route = entry?.destination?.route ?: return null
    val uuid = entry.arguments?.getString("uuid")
    val args = entry.arguments
    // Les routes ont la forme "affaires/{uuid}" ; on transmet la route résolue.
    val concrete = if (args != null) {
        // Each "{key}" placeholder is replaced by its string argument, e.g. "affaires/{uuid}" with
        // uuid "ab12" becomes "affaires/ab12"; an argument that getString does not return as a
        // string leaves its placeholder unchanged.
        args.keySet().fold(route) { acc, k ->
            val v = args.getString(k) ?: return@fold acc
            acc.replace("{$k}", v)
        }
    } else route

    // The first matching branch wins, so the specific "maintenance/…" prefixes must stay above the
    // bare "maintenance" prefix, which would otherwise catch them.
    return when {
        route.startsWith("affaires/") -> affairesCtx(uuid, concrete, "affaires", "affaire", uuid)
        route == "affaires" -> affairesCtx(uuid, concrete, "affaires", null, null)
        route.startsWith("documents/") -> affairesCtx(uuid, concrete, "documents", "document", uuid)
        route == "documents" -> affairesCtx(uuid, concrete, "documents", null, null)
        route.startsWith("messaging/conv/") -> affairesCtx(uuid, concrete, "messaging", "conversation", uuid)
        route == "messaging" -> affairesCtx(uuid, concrete, "messaging", null, null)
        route.startsWith("tickets/") -> {
            val idStr = args?.getString("id")
            val idNum = idStr?.toLongOrNull()
            // A numeric ticket id goes only into intSurrogateId, e.g. "42" gives (null, 42), while
            // "T-7" gives ("T-7", null).
            affairesCtx(uuid, concrete, "ticketing", "ticket", idStr.takeIf { idNum == null }, idNum)
        }
        route == "tickets" -> affairesCtx(uuid, concrete, "ticketing", null, null)
        route.startsWith("interventions/") -> affairesCtx(uuid, concrete, "interventions", "intervention", uuid)
        route == "interventions" -> affairesCtx(uuid, concrete, "interventions", null, null)
        route.startsWith("maintenance/intervention/") -> affairesCtx(uuid, concrete, "maintenance-contract", "intervention", uuid)
        route.startsWith("maintenance/contract/") -> affairesCtx(uuid, concrete, "maintenance-contract", "contract", uuid)
        route.startsWith("maintenance") -> affairesCtx(uuid, concrete, "maintenance-contract", null, null)
        route.startsWith("timesheets") -> affairesCtx(uuid, concrete, "timesheets", null, null)
        route.startsWith("ged") -> affairesCtx(uuid, concrete, "media", null, null)
        route.startsWith("customers/") -> affairesCtx(uuid, concrete, "customers", "customer", uuid)
        route == "customers" -> affairesCtx(uuid, concrete, "customers", null, null)
        route.startsWith("projects/") -> affairesCtx(uuid, concrete, "projects", "project", uuid)
        route == "projects" -> affairesCtx(uuid, concrete, "projects", null, null)
        route.startsWith("appels_offres/") -> affairesCtx(uuid, concrete, "appels_offres", "appel_offre", uuid)
        else -> null
    }
}

/**
 * The first parameter only serves as the default for surrogateId.
 */
private fun affairesCtx(
    uuid: String?, route: String, module: String, type: String?,
    surrogateId: String? = uuid, intSurrogateId: Long? = null,
) = AiScreenContext(
    module, type,
    surrogateId, intSurrogateId,
    route = route,
)
