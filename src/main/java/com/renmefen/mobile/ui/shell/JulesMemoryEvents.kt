package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue

/**
 * Process-wide, snapshot-backed state shared by the Jules memory screens.
 *
 * [availability] maps a user scope to whether Jules memory is available for it.
 *
 * [notifyConversationsErased] bumps [conversationsErased] so any live chat consumer
 * can key a restart on it (e.g. in a `LaunchedEffect`).
 */
object JulesMemoryEvents {
    /**
     * The value only grows and only `notifyConversationsErased` changes it. Consumers should react
     * to a change, not to a particular number.
     */
    var conversationsErased: Int by mutableIntStateOf(0)
        private set

    val availability = mutableStateMapOf<String, Boolean>()

    /**
     * Every call yields a new value, so a second erase still restarts keyed effects.
     */
    fun notifyConversationsErased() {
        conversationsErased += 1
    }
}
