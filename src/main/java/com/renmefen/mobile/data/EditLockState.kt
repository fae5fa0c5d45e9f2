package com.renmefen.mobile.data

/**
 * Edit-lock state of the currently open edit screen.
 */
sealed class EditLockState {
    /** No lock state known yet. */
    object Pending : EditLockState()

    /** This client holds the edit lock. */
    data class Editor(val lock: EditLockInfo?) : EditLockState()

    /** No lock is held. */
    object Free : EditLockState()

    /** Read-only: someone else holds the lock. */
    data class Reader(
        val lock: EditLockInfo?,
        val notice: String? = null,
        val waiting: Boolean = false,
    ) : EditLockState()
}
