/*
 * Resolves the draft as "discarded" through the controller, without passing its fields anywhere.
 */
package com.renmefen.mobile.ui.components

import com.renmefen.mobile.data.EditLockDraftItem

suspend fun discardDraft(
    controller: EditLockController,
    item: EditLockDraftItem,
) {
    controller.resolve(item, "discarded")
}
