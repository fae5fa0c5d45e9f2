/*
 * Hands uuid, prop.id and ids to repo.aiApply and returns its response unchanged.
 */
package com.renmefen.mobile.ui.affaires

private suspend fun applySuggestion(
    repo: AffaireRepository,
    uuid: String,
    prop: AiRequestDto,
    ids: List<Int>,
): AiItemResponse {
    return repo.aiApply(uuid, prop.id, ids)
}
