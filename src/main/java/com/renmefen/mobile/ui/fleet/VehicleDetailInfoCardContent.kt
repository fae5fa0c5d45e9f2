/*
 * Builds the rows of the vehicle info card as a column: an optional position row that opens a map,
 * an optional driver row, then odometer and technical-inspection rows that are always shown, and
 * an optional insurance row. Rows are drawn with VLine and separated by 46 dp-indented dividers,
 * placed so no divider follows the last row.
 */
package com.renmefen.mobile.ui.fleet

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.util.MapsLauncher
import androidx.compose.ui.graphics.Color

class VehicleDetailInfoCardContent(
    private val detail: VehicleDetail,
    private val primary: Color,
    private val context: Context,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val pos = detail.position
        val address = pos?.address?.takeIf(String::isNotBlank)
        // && binds tighter than ||, so the row appears for a non-blank address, or when both lat
        // and lng are set; coordinates with a blank address read "Position GPS".
        if (address != null || pos?.lat != null && pos.lng != null) {
            // The click lambda is remembered with context, pos, detail and address as keys, so it
            // is rebuilt only when one of them changes.
            VLine(
                Icons.Filled.Place,
                address ?: "Position GPS",
                listOfNotNull("Itinéraire", pos?.at?.let(::docFmtDate)?.let { "relevée le $it" }).joinToString(" · "),
                iconTint = primary,
                onClick = remember(context, pos, detail, address) {
                    {
                        MapsLauncher.open(
                            context = context,
                            latitude = pos?.lat,
                            longitude = pos?.lng,
                            label = detail.registration,
                            address = address,
                        )
                    }
                },
            )
            KrmDivider(indent = 46.dp)
        }
        // Example: a primary assignment with a since date that docFmtDate formats gives
        // "Conducteur principal · depuis le <date>"; with neither, the subtitle is just
        // "Conducteur".
        detail.currentAssignment?.driver?.let { driver ->
            VLine(
                Icons.Filled.Person,
                driver,
                listOfNotNull(
                    "Conducteur" + if (detail.currentAssignment?.primary == true) " principal" else "",
                    docFmtDate(detail.currentAssignment?.since)?.let { "depuis le $it" },
                ).joinToString(" · "),
            )
            KrmDivider(indent = 46.dp)
        }
        VLine(Icons.Filled.Speed, km(detail.odometer) ?: "Kilométrage inconnu", "Compteur")
        KrmDivider(indent = 46.dp)
        VLine(
            Icons.Filled.VerifiedUser,
            docFmtDate(detail.technical?.next)?.let { "Prochain contrôle le $it" } ?: "Contrôle technique non renseigné",
            docFmtDate(detail.technical?.last)?.let { "dernier le $it" },
            tint = dueTint(detail.technical?.next),
        )
        // The divider comes before the row, so the inspection row gets a separator only when
        // insurance exists. Null company or policy is dropped from the title, and a blank join
        // falls back to "Assurance".
        detail.insurance?.let { insurance ->
            KrmDivider(indent = 46.dp)
            VLine(
                Icons.Filled.Security,
                listOfNotNull(insurance.company, insurance.policy).joinToString(" · ").ifBlank { "Assurance" },
                docFmtDate(insurance.expiryDate)?.let { "échéance le $it" },
                tint = dueTint(insurance.expiryDate),
            )
        }
    }
}
