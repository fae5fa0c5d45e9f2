package com.renmefen.mobile.data

/**
 * Merges the mobile module list from two sources — the bundled routes and the
 * server registry.
 *
 * The registry decides which modules reach mobile ([ServerModuleEntry.onMobile])
 * and in which order. The bundled list is the fallback when the registry is
 * missing or invalid; bundled modules with no server counterpart, and those in
 * `alwaysKeep`, are always listed. Ordering never *fails* the merge — it only
 * degrades to the bundled order.
 */
object ServerModuleMerge {

    /**
     * One resulting drawer destination.
     * @param localId the bundled route id.
     * @param entry the registry entry when one places this module on mobile, else `null`.
     */
    data class Placed(val localId: String, val entry: ServerModuleEntry?)

    /**
     * @param localIds bundled route ids in their code-defined order.
     * @param serverIdOf bundled id → canonical registry id, or `null` for a
     *   module with no server counterpart.
     * @param registry the registry, or `null` when it is not available.
     * @param alwaysKeep bundled ids that are listed even when the registry does
     *   not place them on mobile.
     */
    fun merge(
        localIds: List<String>,
        serverIdOf: (String) -> String?,
        registry: ServerModuleRegistry?,
        alwaysKeep: Set<String> = setOf("home"),
    ): List<Placed> {
        // No usable registry → the bundled list in code order.
        if (registry == null || !registry.isValid) {
            return localIds.map { Placed(it, null) }
        }

        /**
         * The `!!` holds because validModules drops null or blank ids; with duplicate ids, the
         * last entry wins.
         */
        val byId = registry.validModules.associateBy { it.id!! }

        // Keyed by the registry's explicit `order` (missing → last) so the
        // placement survives regardless of JSON array order; ties keep the
        // relative bundled order, so unknowable cases degrade to it.
        data class Keyed(val placed: Placed, val key: Long, val extra: Int, val index: Int)

        val keyed = ArrayList<Keyed>()
        /**
         * Starts below any Int order, so kept modules listed before the first placed one sort to
         * the front.
         */
        var lastKey = Long.MIN_VALUE
        localIds.forEachIndexed { index, localId ->
            val sid = serverIdOf(localId)
            val entry = sid?.let { byId[it] }
            when {
                // Registry places it on mobile → follows its order.
                entry?.onMobile == true -> {
                    // An explicit order of 3 gives key 3; a missing order gives Int.MAX_VALUE,
                    // after every explicit order.
                    val k = entry.order?.toLong() ?: Int.MAX_VALUE.toLong()
                    keyed += Keyed(Placed(localId, entry), k, extra = 0, index)
                    lastKey = k
                }
                // No server counterpart, or always kept: listed right after the
                // module placed before it, in bundled order.
                sid == null || localId in alwaysKeep -> {
                    // Example: bundled [a (order 5), x (no server id), b (order 1)] sorts to b, a,
                    // x, because x shares a's key 5 with extra 1.
                    keyed += Keyed(Placed(localId, entry?.takeIf { it.onMobile }), lastKey, extra = 1, index)
                }
                // Has a server id but is missing from the registry or not on
                // mobile → not listed.
            }
        }
        /**
         * The index tiebreak keeps bundled order among equal keys and extras.
         */
        return keyed
            .sortedWith(compareBy<Keyed>({ it.key }, { it.extra }, { it.index }))
            .map { it.placed }
    }
}
