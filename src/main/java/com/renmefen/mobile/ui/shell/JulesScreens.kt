package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.mutableStateListOf

/**
 * Registre de l'écran que Jules partage avec l'utilisateur.
 *
 * Pile (dernier entré, premier visible), qui décide SEULEMENT de QUEL écran est
 * visible.
 */
object JulesScreens {
    private val stack = mutableStateListOf<JulesScreenEntry>()

    val top: JulesScreenEntry?
        get() = stack.lastOrNull()

    internal fun push(e: JulesScreenEntry) {
        // Removing first keeps each entry at most once, so pushing an entry already stacked moves
        // it to the top.
        stack.remove(e)
        stack.add(e)
    }

    internal fun remove(e: JulesScreenEntry) {
        stack.remove(e)
    }

    /**
     * Ce que l'utilisateur VOIT : le sommet de pile s'il est en surimpression,
     * ou s'il s'accorde à l'écran App affiché (même module, et même `uuid` ou
     * même `id` que la clef de l'entrée).
     */
    fun visible(ctx: AiScreenContext?): JulesScreenEntry? {
        val e = top ?: return null
        // Écran en surimpression : toujours exposé.
        if (e.overlay) return e
        // Without an App screen context, a non-overlay entry is never visible.
        if (ctx == null) return null
        if (e.module != ctx.module) return null
        // Either identifier may match the key, and id is compared as text, e.g. id 42 matches key
        // "42".
        val match = (ctx.uuid != null && ctx.uuid == e.key) ||
            (ctx.id != null && ctx.id.toString() == e.key)
        return e.takeIf { match }
    }

    /** Point d'entrée du pont : envoie l'action à la bonne cible, si elle existe. */
    fun runAction(ref: String, key: String, confirmedByJules: Boolean): Boolean {
        // Only the top entry is reached, and only if its ref matches and it declares the key;
        // otherwise nothing is called.
        val e = top?.takeIf { it.ref == ref && it.decl.actions.any { a -> a.key == key } }
            ?: return false
        e.onAction(JulesActionCall(key, confirmedByJules))
        return true
    }

    fun fill(ref: String, fields: List<JulesFillField>): Boolean {
        val e = top?.takeIf { it.ref == ref && it.decl.form != null } ?: return false
        e.onFill(fields)
        return true
    }

    fun showTab(ref: String, tab: String): Boolean {
        val e = top?.takeIf { it.ref == ref && it.decl.form?.tabs?.contains(tab) == true }
            ?: return false
        e.onTab(tab)
        return true
    }
}
