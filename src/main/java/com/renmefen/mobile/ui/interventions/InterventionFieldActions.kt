/*
 * Builds the on-site actions of the intervention detail: InterventionFieldActions picks the number
 * to dial and the address to route to, and InterventionContactActions turns those choices into a
 * row of dial and route buttons. InterventionHoursSheet loads timesheet options, then opens the
 * shared timesheet entry sheet in creation mode on the intervention's date. It shows the
 * auto-hours warning and sends each entry through OfflineOutbox, which either posts it now or
 * keeps it on the device. Until the options have loaded, the sheet renders nothing.
 */
package com.renmefen.mobile.ui.interventions

import com.renmefen.mobile.util.MapsLauncher
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.OfflineOutbox
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.timesheets.EditTarget
import com.renmefen.mobile.ui.timesheets.TimesheetEntrySheet
import com.renmefen.mobile.ui.timesheets.TimesheetRepository
import com.renmefen.mobile.ui.timesheets.TsOptions
import java.time.LocalDate
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * Pure decisions for the on-site quick actions on the detail header:
 *  - call: `call_phone` → `customer.mobile` → `customer.phone`
 *    (blank = absent);
 *  - navigate: `navigation.address` → raw `location`, with the actual
 *    launch delegated to [MapsLauncher].
 */
object InterventionFieldActions {

    /** The best contact number to dial. */
    fun phone(d: InterventionDetail): String? =
        d.callPhone?.takeIf { it.isNotBlank() }
            ?: d.customer?.mobile?.takeIf { it.isNotBlank() }
            ?: d.customer?.phone?.takeIf { it.isNotBlank() }

    /** Strips everything but digits and `+`. */
    fun telUri(phone: String): String =
        "tel:${phone.filter { it.isDigit() || it == '+' }}"

    /** The best text address to resolve when no coordinates are available. */
    fun address(d: InterventionDetail): String? =
        d.navigation?.address?.takeIf { it.isNotBlank() }
            ?: d.location?.takeIf { it.isNotBlank() }

    /** The navigate action shows iff there are coordinates or an address
     * the external maps app can resolve. */
    fun canRoute(d: InterventionDetail): Boolean =
        MapsLauncher.canOpen(d.navigation?.latitude, d.navigation?.longitude, address(d))
}

@Composable
fun InterventionContactActions(
    d: InterventionDetail,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val phone = InterventionFieldActions.phone(d)
    val canRoute = InterventionFieldActions.canRoute(d)
    // With neither a number nor a route, the whole row is skipped rather than shown empty.
    if (phone == null && !canRoute) return
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each button takes weight 1f, so a lone button fills the row and two buttons split it
        // equally.
        phone?.let { number ->
            KrmSecondaryButton(
                text = "Appeler",
                icon = Icons.Filled.Phone,
                modifier = Modifier.weight(1f),
                onClick = {
                    runCatching {
                        // runCatching swallows launch failures, such as a device with no dialer
                        // app, so a tap can never crash the screen.
                        ctx.startActivity(
                            Intent(Intent.ACTION_DIAL, Uri.parse(InterventionFieldActions.telUri(number))),
                        )
                    }
                },
            )
        }
        if (canRoute) {
            // The map label prefers the navigation label, then the customer name; coordinates and
            // the text address both go to MapsLauncher, matching the check canRoute made.
            KrmSecondaryButton(
                text = "Itinéraire",
                icon = Icons.Filled.Directions,
                modifier = Modifier.weight(1f),
                onClick = {
                    val nav = d.navigation
                    MapsLauncher.open(
                        context = ctx,
                        latitude = nav?.latitude,
                        longitude = nav?.longitude,
                        label = nav?.label ?: d.customer?.name,
                        address = InterventionFieldActions.address(d),
                    )
                },
            )
        }
    }
}

@Composable
fun InterventionNextStepButton(
    step: InterventionNextStep,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A thin full-width wrapper so the next-step action keeps the primary style; the step supplies
    // both the label and the icon.
    KrmPrimaryButton(
        text = step.label,
        icon = step.icon,
        enabled = enabled,
        modifier = modifier.fillMaxWidth(),
        onClick = onClick,
    )
}

/**
 * Avertissement sur les heures deja comptees automatiquement : 2 decimales
 * sans zeros ni virgule finale inutiles, sinon un entier. Rien si les heures
 * sont absentes ou nulles.
 */
internal fun interventionAutoHoursWarning(hours: Double?): String? {
    // Zero, negative or missing hours yield no warning at all.
    if (hours == null || hours <= 0.0) return null
    // Whole values skip the decimal format: 2.0 gives "2".
    val formatted = if (hours % 1.0 == 0.0) {
        hours.toLong().toString()
    } else {
        // The French locale writes a comma, so 1.5 becomes "1,50", then "1,5". A value such as
        // 1.001 formats as "1,00", loses its zeros to "1," and then its comma, ending as "1".
        String.format(Locale.FRANCE, "%.2f", hours).trimEnd('0').trimEnd(',')
    }
    return "Attention : $formatted h sont déjà comptées pour cette intervention (heures de début et de fin). N'ajoutez que des heures en plus."
}

/** Date cible d'une entree : la date d'intervention si renseignee, aujourd'hui sinon. */
internal fun interventionHoursDate(d: InterventionDetail, today: LocalDate = LocalDate.now()): String {
    val raw = d.date
    if (raw != null) {
        // Only the first ten characters are kept, dropping any time part of a datetime; a shorter
        // string falls through to today.
        val datePart = raw.take(10)
        if (datePart.length == 10) return datePart
    }
    return today.toString()
}

/**
 * Saisie d'heures pre-remplie sur cette intervention - feuille modale reutilisant
 * [TimesheetEntrySheet] en mode creation (EditTarget.New). La creation passe par
 * OfflineOutbox : sans reseau, l'entree est gardee sur l'appareil et envoyee plus tard.
 */
@Composable
fun InterventionHoursSheet(
    d: InterventionDetail,
    onDismiss: () -> Unit,
) {
    val store = LocalAuthStore.current
    val ctx = LocalContext.current
    // The repository is rebuilt whenever the session changes and is null without one; in that case
    // the effect below does nothing and the sheet never appears.
    val repo = remember(store.session) { store.session?.let { TimesheetRepository(it) } }
    var opts by remember { mutableStateOf<TsOptions?>(null) }
    val submitError = remember { mutableStateOf<String?>(null) }
    val submitCause = remember { mutableStateOf<Throwable?>(null) }

    LaunchedEffect(repo) {
        repo?.let {
            try {
                opts = it.options()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // If the options cannot load, the user sees the error and the sheet closes, since
                // the entry form cannot be built without them.
                Toast.makeText(ctx, store.errorText(e), Toast.LENGTH_LONG).show()
                onDismiss()
            }
        }
    }

    // Renders nothing while the options are still loading.
    val currentOpts = opts ?: return

    val refFr = d.reference
    val customerName = d.customer?.name
    // Joins the non-blank reference and customer name with " · "; when both are blank the caption
    // is empty and the label passed below becomes null.
    val caption = listOfNotNull(refFr?.takeIf { it.isNotBlank() }, customerName?.takeIf { it.isNotBlank() }).joinToString(" · ")
    val warning = interventionAutoHoursWarning(d.autoTimesheetHours)

    TimesheetEntrySheet(
        target = EditTarget.New(interventionHoursDate(d)),
        opts = currentOpts,
        false,
        onDismiss = onDismiss,
        onSubmit = { p, _ ->
            val r = repo
            val session = store.session
            if (r != null && session != null) {
                try {
                    // Formats hours for the label: 2.0 gives "2" and 1.5 gives "1,5".
                    val amount = p.hours.toString().removeSuffix(".0").replace('.', ',')
                    // Reverses the Y-m-d parts into d/m/Y for the label.
                    val parts = p.date.split("-").reversed().joinToString("/")
                    val refSuffix = if (refFr == null) "" else " · $refFr"
                    val summary = "Heures du $parts ($amount h)$refSuffix"
                    // The label, method and path describe the entry in case it has to be queued;
                    // the trailing lambda does the actual create when the network is up.
                    val sent = OfflineOutbox.sendOrQueue(
                        session = session,
                        kind = "timesheet_entry",
                        label = summary,
                        method = "POST",
                        path = r.entryPath(null),
                        body = p,
                        null,
                    ) { r.createEntry(p) }
                    // A non-null result means the entry was sent; null takes the offline message.
                    Toast.makeText(
                        ctx,
                        if (sent != null) "Heures enregistrées"
                        else "Pas de réseau : enregistré sur l'appareil. L'envoi partira tout seul au retour du réseau.",
                        Toast.LENGTH_LONG,
                    ).show()
                    onDismiss()
                } catch (e: OfflineOutbox.OutboxConflictException) {
                    Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show()
                    onDismiss()
                } catch (e: Exception) {
                    submitError.value = store.errorText(e)
                    submitCause.value = e
                }
            }
        },
        onIncomingConflictsChanged = {},
        error = submitError.value,
        errorCause = submitCause.value,
        interventionId = d.id,
        interventionLabel = caption.takeIf { it.isNotBlank() },
        autoHoursWarning = warning,
    )
}
