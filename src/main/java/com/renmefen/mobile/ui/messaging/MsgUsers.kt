package com.renmefen.mobile.ui.messaging

import com.renmefen.mobile.ui.ged.GedUser
import com.squareup.moshi.JsonClass

/** Réponse de `messaging/users` : utilisateurs sous la clé users. */
@JsonClass(generateAdapter = false)
data class MsgUsers(val users: List<GedUser>)
