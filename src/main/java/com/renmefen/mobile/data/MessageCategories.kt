package com.renmefen.mobile.data

/** Canaux de messagerie par défaut (en plus de `general`) quand le layout n'en fournit pas. */
val MESSAGE_CATEGORIES_DEFAULT = listOf("affaires", "projects")
