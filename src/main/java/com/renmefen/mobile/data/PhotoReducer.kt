package com.renmefen.mobile.data

/**
 * Réducteur photo borné par [maxSide], réglable au runtime via [configure], re-clampé localement.
 *
 * Reproduit rotation EXIF + réduction + ré-encodage JPEG (sample power-of-two rapide puis
 * redimensionnement exact). Le ré-encodage écarte les métadonnées EXIF.
 */
object PhotoReducer {
    const val DEFAULT_MAX_SIDE = 2048
    const val DEFAULT_QUALITY = 80

    /** Plus grand côté d'un média réduit. */
    @Volatile
    var maxSide: Int = DEFAULT_MAX_SIDE

    /** Qualité JPEG. */
    @Volatile
    var quality: Int = DEFAULT_QUALITY

    /** Applique les réglages serveur (plus grand côté borné [640, 4096], qualité bornée [40, 95]). */
    fun configure(runtime: RuntimeDto) {
        // coerceIn also absorbs zero or negative server values, so sampleFor gets a target of at
        // least 640 from here.
        maxSide = (runtime.photoMaxSidePx ?: DEFAULT_MAX_SIDE).coerceIn(640, 4096)
        quality = (runtime.photoJpegQuality ?: DEFAULT_QUALITY).coerceIn(40, 95)
    }

    /** Sample-size power-of-two : le plus grand qui garde le plus long côté ≥ [target].
     *  Décodage rapide qui évite d'allouer la bitmap pleine résolution. */
    fun sampleFor(longest: Int, target: Int): Int {
        var s = 1
        // With target 2048, a 4000 px side gives 1, because 4000/2 = 2000 < 2048. An 8000 px side
        // gives 2, because 8000/2 = 4000 still reaches 2048 but 8000/4 = 2000 does not.
        while (longest / (s * 2) >= target) s *= 2
        return s
    }

    /**
     * Retourne le JPEG réduit, l'orientation EXIF rendue dans les pixels.
     * Toute erreur → octets source intacts.
     */
    fun reduce(bytes: ByteArray, maxSide: Int = this.maxSide, quality: Int = this.quality): ByteArray = try {
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val longest = maxOf(bounds.outWidth, bounds.outHeight)
        // Sizes are not positive when the bytes cannot be read as an image, so they go back
        // untouched.
        if (longest <= 0) {
            bytes
        } else {
            // Passe 1 rapide : décodage sous-échantillonné, le plus long côté reste ≥ maxSide.
            val decodeOpts = android.graphics.BitmapFactory.Options().apply {
                inSampleSize = sampleFor(longest, maxSide)
            }
            val sampled = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts)
                ?: return bytes // échec de décodage → octets originaux
            // Passe 2 (exacte) : échelle bornée à 1.0, l'image n'est jamais agrandie.
            val scale = minOf(1f, maxSide / maxOf(sampled.width, sampled.height).toFloat())
            val rotation = exifRotation(bytes)
            val matrix = android.graphics.Matrix()
            if (scale < 1f) matrix.postScale(scale, scale)
            if (rotation != 0f) matrix.postRotate(rotation)
            // Even with an identity matrix, the image is still re-encoded below, so EXIF is
            // dropped every time a decode succeeds.
            val out = if (matrix.isIdentity) sampled else android.graphics.Bitmap.createBitmap(
                sampled, 0, 0, sampled.width, sampled.height, matrix, true,
            )
            val baos = java.io.ByteArrayOutputStream()
            out.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, baos)
            baos.toByteArray()
        }
    } catch (_: Throwable) {
        // Throwable also covers OutOfMemoryError from large bitmaps.
        bytes // erreur du réducteur → octets intacts
    }

    /** Rotation horaire (degrés) requise par la balise EXIF Orientation (flux JPEG brut). */
    fun exifRotation(bytes: ByteArray): Float = try {
        val orientation = android.media.ExifInterface(java.io.ByteArrayInputStream(bytes))
            .getAttributeInt(
                android.media.ExifInterface.TAG_ORIENTATION,
                android.media.ExifInterface.ORIENTATION_NORMAL,
            )
        when (orientation) {
            android.media.ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            android.media.ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            android.media.ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            // For these mirrored orientations only the rotation is rendered, and no flip is
            // applied.
            android.media.ExifInterface.ORIENTATION_TRANSPOSE -> 90f
            android.media.ExifInterface.ORIENTATION_TRANSVERSE -> 270f
            else -> 0f // NORMAL / FLIP_H / FLIP_V / UNDEFINED → aucune rotation.
        }
    } catch (_: Throwable) {
        0f
    }
}
