package com.renmefen.mobile.data

/**
 * Decides whether a module is allowed from the server module contract and registry.
 */
object KrmModuleContract {

    /**
     * True iff module [code] is allowed.
     *
     * @param codes resolved allowed module codes.
     * @param mode explicit module mode when the registry has the row, or null otherwise.
     * @param registry the server registry; consulted only when [codes] is empty and it is valid.
     */
    fun has(code: String, codes: List<String>, mode: String?, registry: ServerModuleRegistry?): Boolean {
        if (code in codes) return true    // server allowlist is authoritative
        if (mode != null) return false    // server explicitly decided the module → blocked
        // No allowlist: fall back to the valid registry's module rows.
        if (codes.isEmpty() && registry != null && registry.isValid) {
            return registry.validModules.any { it.module == code }
        }
        return false
    }

    /**
     * True when a valid server registry has a row for [registryId] that is enabled on mobile.
     */
    fun decidedByServer(registryId: String?, registry: ServerModuleRegistry?): Boolean =
        registryId != null && registry != null && registry.isValid &&
            registry.module(registryId)?.onMobile == true

}
