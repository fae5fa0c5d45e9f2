/*
 * Uploads one photo's bytes for a zone and attribute code through the repository.
 */
package com.renmefen.mobile.ui.maintenance

/**
 * No try/catch here, so unlike fetchAttrImage, any exception from the upload reaches the caller.
 */
private suspend fun sentAttributePhoto(
    repository: MaintenanceRepository,
    zoneUuid: String,
    code: String,
    bytes: ByteArray,
): ElementAttrPhotoDto =
    repository.uploadAttributePhoto(zoneUuid, code, bytes)
