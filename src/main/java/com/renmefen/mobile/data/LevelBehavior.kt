/*
 * Groups behavior values for a level; every field is required, non-null and without defaults.
 */
package com.renmefen.mobile.data

data class LevelBehavior(
    val animation: String,
    val haloRings: Int,
    val bubble: String,
    val bubbleSeconds: Int,
    val sound: Boolean,
    val push: Boolean,
    val os: Boolean,
    val reminderMinutes: Int
)
