/*
 * Renders the information rows of an affaire's detail sheet as a column of InfoLine entries
 * separated by indented dividers: site address with an itinerary action, customer with optional
 * phone and email rows, manager, period, and the description as caption text. Each row appears
 * only when its data is present, except the period row, which is always shown. Click handlers are
 * wrapped in remember, keyed on the values they capture, so the same lambda is reused across
 * recompositions until those values change. Taps are handed to openMaps, dial, mail or
 * nav.navigate, and detailState is only passed on to openMaps and ItineraryButton.
 */
package com.renmefen.mobile.ui.affaires

import android.content.Context

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.maintenance.fmtPeriod
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Lignes d'infos de la fiche affaire : adresse (itinéraire),
 * client, responsable, période, description.
 */
internal class AffaireInfoRows(
    private val affaire: AffaireDetail,
    private val detailState: MutableState<AffaireDetail?>,
    private val context: Context,
    private val primary: Color,
    private val customersVisible: Boolean,
    private val nav: NavController,
) {
    @Composable
    operator fun invoke() {
        val site = affaire.site
        val addr = site?.fullAddress
        // The address row appears when there is a text address or a site with GPS. For example, a
        // site with hasGps true and a null fullAddress still gets a row, labelled "Position GPS".
        if (addr != null || (site != null && site.hasGps)) {
            // A new ItineraryButton is built on each composition and invoked at once to draw the
            // trailing action.
            val action: @Composable () -> Unit = { ItineraryButton(primary, site, detailState, context)() }
            // Lambdas de clic mémorisées selon leurs clés.
            val onClick: () -> Unit = remember(site, detailState, context) {
                {
                    // A non-null addr already implies a non-null site, but the compiler cannot
                    // infer that, so this check is needed before site is passed as non-null.
                    if (site != null) {
                        openMaps(
                            context,
                            detailState,
                            site
                        )
                    }
                }
            }
            InfoLine(
                icon = Icons.Filled.Place,
                main = addr ?: "Position GPS",
                action = action,
                onClick = onClick,
            )
            KrmDivider(indent = 46.dp)
        }
        val customer = affaire.customer
        if (customer != null) {
            // The row links to the customer sheet only when customers are visible and a uuid
            // exists. Otherwise onClick is null and the subtitle drops "voir la fiche".
            val linkToCustomer = customersVisible && customer.uuid != null
            val onCustomerClick: (() -> Unit)? =
                if (linkToCustomer) remember(nav, customer) { { nav.navigate("customers/${customer.uuid}") } } else null
            InfoLine(
                icon = Icons.Filled.Business,
                main = customer.name ?: "Client",
                sub = if (linkToCustomer) "Client · voir la fiche" else "Client",
                onClick = onCustomerClick,
            )
            // A blank phone counts as absent, so "  " produces neither a row nor its divider.
            val phone = customer.phone?.takeIf { it.isNotBlank() }
            if (phone != null) {
                // The divider is drawn only together with the optional row it precedes, so no
                // divider is left dangling when phone or email is missing.
                KrmDivider(indent = 46.dp)
                val onPhoneClick: () -> Unit = remember(context, phone) {
                    {
                        dial(
                            context,
                            phone
                        )
                    }
                }
                InfoLine(
                    icon = Icons.Filled.Phone,
                    main = phone,
                    sub = "Appeler",
                    subColor = primary,
                    onClick = onPhoneClick,
                )
            }
            val email = customer.email?.takeIf { it.isNotBlank() }
            if (email != null) {
                KrmDivider(indent = 46.dp)
                val onEmailClick: () -> Unit = remember(context, email) {
                    {
                        mail(
                            context,
                            email
                        )
                    }
                }
                InfoLine(
                    icon = Icons.Filled.Email,
                    main = email,
                    sub = "Écrire",
                    subColor = primary,
                    onClick = onEmailClick,
                )
            }
            // This trailing divider closes the customer block before the next row.
            KrmDivider(indent = 46.dp)
        }
        val manager = affaire.manager
        if (manager != null) {
            // The email is appended only when it is non-null: "a@b" gives "Responsable · a@b", and
            // null gives "Responsable".
            val sub = "Responsable" + if (manager.email == null) "" else " · ${manager.email}"
            // A local val lets the null check below narrow the type that the mail lambda captures.
            // A null email leaves the manager row without a click.
            val email = manager.email
            val onManagerClick: (() -> Unit)? = if (email == null) {
                null
            } else {
                remember(context, email) {
                    {
                        mail(
                            context,
                            email
                        )
                    }
                }
            }
            InfoLine(
                icon = Icons.Filled.Person,
                main = manager.name ?: "—",
                sub = sub,
                onClick = onManagerClick,
            )
            KrmDivider(indent = 46.dp)
        }
        // The period row is always shown. When fmtPeriod returns null, the row shows "—".
        InfoLine(
            icon = Icons.Filled.Schedule,
            main = fmtPeriod(
                affaire.startDate,
                affaire.endDate
            ) ?: "—",
            sub = "Période",
        )
        // The description is drawn as plain caption text rather than an InfoLine, and only when it
        // is not blank.
        val desc = affaire.description?.takeIf { it.isNotBlank() }
        if (desc != null) {
            KrmDivider(indent = 46.dp)
            val modifier = Modifier
            val captionFont = KrmTheme.captionFont
            Text(
                text = desc,
                modifier = modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = KrmTheme.Gray.g600,
                style = captionFont,
            )
        }
    }
}
