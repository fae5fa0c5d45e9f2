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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.ui.components.KrmDivider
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
) : Function2<Composer, Int, Unit> {
    /**
     * Rows are emitted in a fixed order: address, customer with phone and email, manager, period,
     * description. A divider follows each present block except the period.
     */
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(
            composer,
            "C530@32292L83,*532@32477L31,533@32537L133:AffaireDetailScreen.kt#hmokiu"
        )
        if ((changed and 0x3) == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1512812676,
                changed,
                -1,
                "com.renmefen.mobile.ui.affaires.AffaireDetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AffaireDetailScreen.kt:499)"
            )
        }
        val site = affaire.site
        val addr = site?.fullAddress
        composer.startReplaceGroup(-1409650195)
        sourceInformation(composer, "502@30312L432,507@30746L30,502@30248L528,508@30805L31")
        // The address row appears when an address exists or the site has GPS. With only GPS, the
        // label falls back to "Position GPS".
        if (addr != null || (site != null && site.hasGps)) {
            // The chip and the row click both open maps for the same site, so either tap leads to
            // the same place.
            val action = rememberComposableLambda(
                1658549646,
                true,
                ItineraryButton(
                    primary,
                    site,
                    detailState,
                    context,
                ),
                composer,
                54
            )
            // Lambdas de clic mémorisées selon leurs clés.
            composer.startReplaceGroup(-1409632611)
            sourceInformation(composer, "CC(remember):AffaireDetailScreen.kt#9igjgp")
            // Non-short-circuit `or` keeps all three stored keys updated on every pass.
            val invalid = composer.changed(site) or composer.changed(detailState) or composer.changedInstance(context)
            val remembered = composer.rememberedValue()
            val onClick: () -> Unit
            if (!invalid && remembered !== Composer.Empty) {
                onClick = remembered as () -> Unit
            } else {
                onClick = {
                    if (site != null) {
                        openMaps(
                            context,
                            detailState,
                            site
                        )
                    }
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            InfoLine(
                icon = Icons.Filled.Place,
                main = addr ?: "Position GPS",
                action = action,
                onClick = onClick,
                composer = composer,
                changed = 24576,
                default = 12
            )
            // The divider is drawn only with the address row, so no divider hangs above the
            // customer block when there is no address.
            KrmDivider(indent = 46.dp)
        }
        composer.endReplaceGroup()
        val customer = affaire.customer
        // The group wraps the conditional block, so the slot layout stays aligned whether or not a
        // customer is present.
        composer.startReplaceGroup(-1409626684)
        sourceInformation(composer, "*512@31022L293,524@31903L31")
        if (customer != null) {
            // Linking needs both the customers screen to be visible and a uuid. Otherwise the row
            // is not clickable and its subtitle is just "Client".
            val linkToCustomer = customersVisible && customer.uuid != null
            composer.startReplaceGroup(-1409617595)
            sourceInformation(composer, "514@31233L40")
            val onCustomerClick: (() -> Unit)?
            if (linkToCustomer) {
                composer.startReplaceGroup(-651276538)
                sourceInformation(composer, "CC(remember):AffaireDetailScreen.kt#9igjgp")
                // A different nav instance or customer rebuilds the lambda, so the route never
                // points at a stale customer.
                val invalid = composer.changedInstance(nav) or composer.changed(customer)
                val remembered = composer.rememberedValue()
                if (!invalid && remembered !== Composer.Empty) {
                    onCustomerClick = remembered as () -> Unit
                } else {
                    val openCustomer: () -> Unit = { nav.navigate("customers/${customer.uuid}") }
                    composer.updateRememberedValue(openCustomer)
                    onCustomerClick = openCustomer
                }
                composer.endReplaceGroup()
            } else {
                onCustomerClick = null
            }
            composer.endReplaceGroup()
            InfoLine(
                icon = Icons.Filled.Business,
                main = customer.name ?: "Client",
                sub = if (linkToCustomer) "Client · voir la fiche" else "Client",
                onClick = onCustomerClick,
                composer = composer,
                changed = 0x0,
                default = 0x18,
            )
            // A blank phone is treated as absent. A value of "  " produces no row and no divider.
            val phone = customer.phone?.takeIf { it.isNotBlank() }
            composer.startReplaceGroup(-1409612076)
            sourceInformation(composer, "*517@31425L31,518@31554L11,518@31489L76")
            if (phone != null) {
                // The divider goes before the phone row, so it only separates rows that are
                // actually shown.
                KrmDivider(indent = 46.dp)
                composer.startReplaceGroup(-1204712440)
                sourceInformation(composer, "CC(remember):AffaireDetailScreen.kt#9igjgp")
                // Keyed on the phone value, so the lambda is rebuilt when the number changes.
                val invalid = composer.changedInstance(context) or composer.changed(phone)
                val remembered = composer.rememberedValue()
                val onPhoneClick: () -> Unit
                if (!invalid && remembered !== Composer.Empty) {
                    onPhoneClick = remembered as () -> Unit
                } else {
                    onPhoneClick = {
                        dial(
                            context,
                            phone
                        )
                    }
                    composer.updateRememberedValue(onPhoneClick)
                }
                composer.endReplaceGroup()
                InfoLine(
                    icon = Icons.Filled.Phone,
                    main = phone,
                    sub = "Appeler",
                    subColor = primary,
                    onClick = onPhoneClick,
                    composer = composer,
                    changed = 384,
                    default = 0x10
                )
            }
            composer.endReplaceGroup()
            // Same rule as the phone: a blank email is dropped along with its divider.
            val email = customer.email?.takeIf { it.isNotBlank() }
            composer.startReplaceGroup(-1409603117)
            sourceInformation(composer, "*521@31705L31,522@31833L11,522@31769L75")
            if (email != null) {
                KrmDivider(indent = 46.dp)
                composer.startReplaceGroup(-1204703512)
                sourceInformation(composer, "CC(remember):AffaireDetailScreen.kt#9igjgp")
                val invalid = composer.changedInstance(context) or composer.changed(email)
                val remembered = composer.rememberedValue()
                val onEmailClick: () -> Unit
                if (!invalid && remembered !== Composer.Empty) {
                    onEmailClick = remembered as () -> Unit
                } else {
                    onEmailClick = {
                        mail(
                            context,
                            email
                        )
                    }
                    composer.updateRememberedValue(onEmailClick)
                }
                composer.endReplaceGroup()
                InfoLine(
                    icon = Icons.Filled.Email,
                    main = email,
                    sub = "Écrire",
                    subColor = primary,
                    onClick = onEmailClick,
                    composer = composer,
                    changed = 384,
                    default = 0x10
                )
            }
            composer.endReplaceGroup()
            KrmDivider(indent = 46.dp)
        }
        composer.endReplaceGroup()
        val manager = affaire.manager
        composer.startReplaceGroup(-1409592370)
        sourceInformation(composer, "*527@32035L146,528@32210L31")
        if (manager != null) {
            // The subtitle is "Responsable" alone, or has the email appended after a middle dot
            // when one exists.
            val sub = "Responsable" + if (manager.email == null) "" else " · ${manager.email}"
            val email = manager.email
            composer.startReplaceGroup(-1409587497)
            sourceInformation(composer, "*527@32167L11")
            val onManagerClick: (() -> Unit)?
            if (email == null) {
                onManagerClick = null
            } else {
                composer.startReplaceGroup(-1204692824)
                sourceInformation(composer, "CC(remember):AffaireDetailScreen.kt#9igjgp")
                val invalid = composer.changedInstance(context) or composer.changed(email)
                val remembered = composer.rememberedValue()
                if (!invalid && remembered !== Composer.Empty) {
                    onManagerClick = remembered as () -> Unit
                } else {
                    val writeManager: () -> Unit = {
                        mail(
                            context,
                            email
                        )
                    }
                    composer.updateRememberedValue(writeManager)
                    onManagerClick = writeManager
                }
                composer.endReplaceGroup()
            }
            composer.endReplaceGroup()
            InfoLine(
                icon = Icons.Filled.Person,
                main = manager.name ?: "—",
                sub = sub,
                onClick = onManagerClick,
                composer = composer,
                changed = 0x0,
                default = 0x18,
            )
            KrmDivider(indent = 46.dp)
        }
        composer.endReplaceGroup()
        // The period row is always shown, even when no other row is.
        InfoLine(
            icon = Icons.Filled.Schedule,
            main = fmtPeriod(
                affaire.startDate,
                affaire.endDate
            ),
            sub = "Période",
            composer = composer,
            changed = 384,
            default = 0x38,
        )
        // A blank description is omitted. Its divider sits above it because it is the last row.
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
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
