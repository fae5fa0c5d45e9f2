package com.renmefen.mobile.data

/** Plages horaires de travail pour la confidentialité. */
data class PrivacyWorkingHours(
    val restrict: Boolean = false,
    val start: String = "08:00",
    val end: String = "19:00",
    val days: String = "1,2,3,4,5", // jours séparés par des virgules
)
