/*
 * Allows ticket creation only when the map's ticket_create entry is true; a null map or missing
 * key gives false.
 */
package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.AuthStore

object MaintTicketRights {
  fun create(store: AuthStore, can: Map<String, Boolean>?): Boolean {
    return can?.get("ticket_create") == true
  }
}
