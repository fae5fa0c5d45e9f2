/*
 * Sends an attachment's bytes, filename, MIME type and type to the repository upload for one
 * intervention and returns the resulting DTO.
 */
package com.renmefen.mobile.ui.interventions

internal suspend fun interventionDetailUploadSent(
    repository: InterventionRepository,
    uuid: String,
    bytes: ByteArray,
    filename: String,
    mime: String,
    type: String
): InterventionAttachmentDto = repository.uploadAttachment(uuid, bytes, filename, mime, type)
