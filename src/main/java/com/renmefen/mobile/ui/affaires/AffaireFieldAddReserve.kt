/*
 * Sends a new reserve for a reception to the repository, wrapping any picked photo as an upload
 * under the field name "photo".
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.UploadFile

internal suspend fun addReserveAction(
    repository: AffaireFieldRepository,
    uuid: String,
    rec: Reception,
    label: String,
    description: String?,
    severity: String,
    due: String,
    photo: PickedFile?,
) {
    // A null photo is passed on as null, with no upload built.
    repository.addReserve(
        uuid,
        rec.id,
        label,
        description,
        severity,
        due,
        photo?.let { UploadFile("photo", it.name, it.bytes, it.mime) },
    )
}
