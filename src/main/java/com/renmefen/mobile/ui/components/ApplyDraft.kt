/*
 * Resolves the draft as "applied" through the controller and hands its fields to onApply.
 */
package com.renmefen.mobile.ui.components

import com.renmefen.mobile.data.EditLockDraftItem

suspend fun applyDraft(
    controller: EditLockController,
    item: EditLockDraftItem,
    onApply: (Map<String, Any?>) -> Unit,
) {
    // onApply runs only when resolve returns true; a null payload or fields map becomes an empty
    // map.
    if (controller.resolve(item, "applied")) onApply(item.payload?.fieldsMap.orEmpty())
}
