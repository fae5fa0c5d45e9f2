package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.ApiException

/**
 * Pure decisions behind the Jules memory panel, kept free of UI so they can be unit-tested.
 */
object JulesMemoryLogic {

    /** The word a user must type to confirm the erase. */
    const val ERASE_WORD = "SUPPRIMER"

    /** Partition the wire payload into the panel sections. */
    fun view(r: AiMemoriesResponse): JulesMemoryView {
        // A null `canManageCompany` counts as not a manager.
        val manage = r.canManageCompany == true
        // Null items become an empty list. Blank-content rows are dropped before partitioning, so
        // neither section shows them.
        val items = r.items.orEmpty().filter { !it.content.isNullOrBlank() }
        // Only an explicit `enabled == false` marks the panel disabled; null does not.
        return JulesMemoryView(
            personal = items.filter { !it.isCompany },
            company = items.filter { it.isCompany },
            companyReadOnly = !manage,
            disabled = r.enabled == false,
        )
    }

    /** Per-row forget affordance — server permission first, role as fallback. */
    fun canForget(m: AiMemoryDto, canManageCompany: Boolean): Boolean =
        m.canDelete ?: (!m.isCompany || canManageCompany)

    /** La réponse sans le souvenir [m], une fois oublié côté serveur. */
    fun removing(r: AiMemoriesResponse, m: AiMemoryDto): AiMemoriesResponse =
        r.copy(items = r.items?.filter { it.id != m.id })

    /** A missing route means this backend does not offer the memory endpoint. */
    fun isUnsupported(e: Throwable): Boolean =
        e is ApiException && e.isRouteMissing

    /**
     * Conversation id to send with the next Jules message: none after a new conversation was
     * started on this device, otherwise the active id, falling back to the stored id (only
     * positive ids count).
     */
    fun conversationToResume(
        activeId: Long?,
        storedId: Long?,
        startedNewOnDevice: Boolean,
    ): Long? = when {
        // Starting a new conversation wins even when an active id exists.
        startedNewOnDevice -> null
        // Zero and negative ids count as absent. For example, active 0 with stored 42 resumes 42.
        activeId != null && activeId > 0L -> activeId
        storedId != null && storedId > 0L -> storedId
        else -> null
    }

    /** The erase confirmation accepts [ERASE_WORD], ignoring surrounding whitespace and case. */
    fun eraseConfirmed(typed: String): Boolean =
        typed.trim().equals(ERASE_WORD, ignoreCase = true)
}
