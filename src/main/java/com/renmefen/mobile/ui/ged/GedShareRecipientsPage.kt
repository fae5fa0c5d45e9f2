package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

/** Page de destinataires `{items:[…]}`. */
@JsonClass(generateAdapter = false)
data class GedShareRecipientsPage(val items: List<GedShareCustomerHit>? = null)
