package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/**
 * Composable that tags the current screen for Jules. It renders nothing and takes no space; it
 * (re)registers its decl while composed and removes it on dispose.
 *
 * [key] identifies the screen within [module]; [title] should be your screen title. [overlay] marks
 * a surface shown on top of another screen.
 */
@Composable
fun KrmJulesScreen(
    module: String,
    key: String,
    title: String?,
    decl: JulesScreenDecl,
    overlay: Boolean = false,
    onAction: (JulesActionCall) -> Unit = {},
    onFill: (List<JulesFillField>) -> Unit = {},
    onTab: (tab: String) -> Unit = {},
) {
    // Changing module, key or overlay creates a new entry, so the effect below removes the old one
    // and pushes the new one.
    val entry = remember(module, key, overlay) { JulesScreenEntry(module, key, overlay) } // stable identity per screen
    // Intents must always reach the LATEST handlers (the view's current state): refresh the slot on every
    // recomposition WITHOUT re-running the push effect (whose dep is only `entry`).
    val currentOnAction by rememberUpdatedState(onAction)
    val currentOnFill by rememberUpdatedState(onFill)
    val currentOnTab by rememberUpdatedState(onTab)
    // Runs after every committed composition, so title and decl stay current without re-pushing.
    SideEffect {
        entry.title = title?.trim().orEmpty()
        entry.decl = decl
        entry.onAction = { currentOnAction(it) }
        entry.onFill = { currentOnFill(it) }
        entry.onTab = { currentOnTab(it) }
    }
    // Keyed only on entry: updates never trigger remove-and-push, so the entry keeps its place.
    DisposableEffect(entry) {
        JulesScreens.push(entry)
        onDispose { JulesScreens.remove(entry) }
    }
}

/**
 * Merges the visible Jules screen ([JulesScreens.visible]) into the assistant context. Without a
 * visible entry the base context passes through untouched.
 *
 * For an overlay the entry's own title wins, falling back to the base screenTitle; otherwise the base
 * screenTitle wins, falling back to the entry's title.
 */
fun AiScreenContext?.withJulesScreen(): AiScreenContext? {
    val top = JulesScreens.visible(this) ?: return this
    val decl = top.decl
    // A blank title becomes null so the fallbacks below can apply.
    var title: String? = top.title.ifBlank { null }
    val base = this ?: AiScreenContext(top.module, null, null, title = title)
    val ref = top.ref
    // For example, an overlay titled "Filter" over base "Orders" keeps "Filter", while a
    // non-overlay keeps "Orders".
    if (top.overlay) {
        if (title == null) {
            title = base.screenTitle
        }
    } else {
        base.screenTitle?.let { title = it }
    }
    return base.copy(
        screenTitle = title,
        screenDecl = decl,
        screenRef = ref,
    )
}
