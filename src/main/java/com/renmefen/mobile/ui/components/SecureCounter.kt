package com.renmefen.mobile.ui.components

import android.app.Activity
import android.view.WindowManager

/**
 * Compte, par activité, les écrans sensibles affichés : FLAG_SECURE est posé au premier
 * [acquire] et retiré au dernier [release].
 */
object SecureCounter {
    private val counts = mutableMapOf<Activity, Int>()

    fun acquire(activity: Activity) {
        val n = (counts[activity] ?: 0) + 1
        counts[activity] = n
        if (n == 1) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    fun release(activity: Activity) {
        val n = (counts[activity] ?: return) - 1
        if (n > 0) {
            counts[activity] = n
        } else {
            counts.remove(activity)
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
