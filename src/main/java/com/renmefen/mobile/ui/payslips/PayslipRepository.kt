package com.renmefen.mobile.ui.payslips

import android.content.Context
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Accès « Mes bulletins » :
 *  • GET  api/v1/mobile/hr/payslips/mine                → PayslipsPage (JSON)
 *  • GET  api/v1/mobile/hr/payslips/{period}/pdf        → application/pdf binaire
 *
 * Le téléchargement réseau se fait via [getBytes]. La période est validée AVANT l’appel
 * réseau. Écriture cache sur Dispatchers.IO.
 */
class PayslipRepository(private val session: SessionStore.Session) {

    private val base = "api/v1/mobile/hr/payslips"

    suspend fun mine(): PayslipsPage =
        ApiClient.call(session, PayslipsPage::class.java, "GET", "$base/mine", emptyMap(), null)

    /** Télécharge le PDF d’une période vers un fichier temporaire (cacheDir/payslips). */
    suspend fun downloadTemp(context: Context, period: String): File {
        // This throws IllegalArgumentException before any request, because the period goes into
        // both the URL path and the file name.
        require(PayslipLogic.isPeriod(period)) { "Période invalide" }
        val bytes = ApiClient.getBytes(
            session,
            "$base/$period/pdf",
            accept = "application/pdf",
        )
        // Only the disk write is switched to IO.
        return withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, PayslipLogic.CACHE_DIR).apply { mkdirs() }
            // There is one name per period, so downloading the same period again overwrites the
            // earlier file.
            File(dir, "bulletin-$period.pdf").also { it.writeBytes(bytes) }
        }
    }
}
