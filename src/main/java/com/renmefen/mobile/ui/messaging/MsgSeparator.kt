package com.renmefen.mobile.ui.messaging

import com.squareup.moshi.JsonClass

/** Détail d'une entrée `separator` du fil ; seul son libellé ([MsgMessage.label]) s'affiche. */
@JsonClass(generateAdapter = false)
class MsgSeparator
