/*
 * Resolves the draft as "kept" through the controller, ignoring the returned flag.
 */
package com.renmefen.mobile.ui.components

import com.renmefen.mobile.data.EditLockDraftItem

suspend fun keepDraft(
    controller: EditLockController,
    item: EditLockDraftItem,
) {
    controller.resolve(item, "kept")
}
