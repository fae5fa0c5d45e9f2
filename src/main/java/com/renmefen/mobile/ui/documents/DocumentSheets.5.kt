package com.renmefen.mobile.ui.documents

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.affaires.PickedFile
import com.renmefen.mobile.ui.affaires.readPickedFile
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs

@Composable
fun DocumentPaymentSheet(
    d: DocDetail,
    onDismiss: () -> Unit,
    onSaved: (DocDetail) -> Unit,
) {
    val store = LocalAuthStore.current
    val primary = krmPrimary
    val scope = rememberCoroutineScope()
    // Null when there is no session. It is rebuilt whenever the session object changes.
    val repo = remember(store.session) { store.session?.let { DocumentRepository(it) } }

    // Taken once when the sheet is first composed, so a sheet left open past midnight keeps the
    // earlier day.
    val today = remember { LocalDate.now().toString() }
    val date = remember { mutableStateOf(today) }
    val amount = remember {
        // Prefill with the absolute amount due, two decimals in Locale.US so the separator is a
        // dot: -120.5 becomes "120.50". A null or zero amount leaves the field empty.
        mutableStateOf(d.amountDue?.let { abs(it) }?.takeIf { it > 0 }?.let { "%.2f".format(Locale.US, it) }.orEmpty())
    }
    // Buying invoices don't offer the PayPal and Stripe methods.
    val paymentMethods =
        if (d.isBuyingInvoice) DOC_PAYMENT_METHODS.filter { it.first != "paypal" && it.first != "stripe" } else DOC_PAYMENT_METHODS
    // Defaults to the first method still offered after filtering. It is remembered once, so later
    // changes to the list don't reset the choice.
    val method = remember { mutableStateOf(paymentMethods.first().first) }
    val methodMenu = remember { mutableStateOf(false) }
    val reference = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val proofs = remember { mutableStateListOf<PickedFile>() }
    val ctxPay = LocalContext.current
    val pickProof = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            scope.launch {
                // The picked file is read off the main thread. A null result shows an error and
                // adds no proof.
                val f = withContext(Dispatchers.IO) { readPickedFile(ctxPay, it) }
                when {
                    f == null -> error.value = "Lecture du fichier impossible."
                    else -> proofs.add(f)
                }
            }
        }
    }
    val cameraFile = remember { mutableStateOf<File?>(null) }
    // The camera writes to the file stored in cameraFile before launch. A cancelled capture or a
    // missing file adds nothing.
    val takeProof = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = cameraFile.value
        if (ok && f != null) scope.launch {
            val bytes = withContext(Dispatchers.IO) { f.readBytes() }
            proofs.add(PickedFile("photo-${f.name}", bytes, "image/jpeg"))
        }
    }

    // This checks only the YYYY-MM-DD shape. Month and day ranges are not validated here.
    val dateOk = date.value.trim().matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))
    // A comma is accepted as the decimal separator, so "12,50" parses to 12.5. Text that doesn't
    // parse gives null and keeps saving disabled.
    val amountValue = amount.value.trim().replace(',', '.').toDoubleOrNull()
    // Saving stays disabled while a save is in flight, which blocks a second submit from a
    // repeated tap.
    val canSave = dateOk && amountValue != null && amountValue > 0 && !saving.value

    KrmModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.pageBackground,
    ) {
        // Height is capped at 90% and IME padding keeps the fields above the keyboard.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.9f).navigationBarsPadding().imePadding()) {
            DocSheetHeader(
                title = if (d.isBuyingInvoice) "Enregistrer un règlement" else "Enregistrer un encaissement",
                onCancel = onDismiss,
            )
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
            ) {
                error.value?.let { KrmErrorBanner(it) }
                d.amountDue?.let { due ->
                    KrmCard(padding = 12.dp) { DocumentPaymentAmountDue(due = due, d = d, primary = primary) }
                }
                KrmCard(padding = 12.dp) {
                    DocumentPaymentSheetCardContent(
                        date.value, { date.value = it },
                        amount.value, { amount.value = it },
                        paymentMethods, method.value, { method.value = it },
                        methodMenu, primary,
                        reference.value, { reference.value = it },
                        notes.value, { notes.value = it },
                    )
                }
                KrmCard(padding = 12.dp) {
                    DocumentPaymentProofsContent(
                        proofs = proofs,
                        context = ctxPay,
                        camera = takeProof,
                        picker = pickProof,
                        cameraFile = cameraFile,
                        error = error,
                    )
                }
                // Only the date gets an inline hint. An invalid amount just disables the button.
                if (!dateOk) Text("Format de date attendu : AAAA-MM-JJ.", color = KrmTheme.danger, style = KrmTheme.captionFont)
                KrmPrimaryButton(
                    text = if (saving.value) "Enregistrement…" else "Enregistrer le paiement",
                    icon = Icons.Filled.Payments,
                    loading = saving.value,
                    enabled = canSave,
                    onClick = {
                        documentPaymentSheetSave(
                            repo = repo,
                            amountValue = amountValue,
                            canSave = canSave,
                            scope = scope,
                            onSaved = onSaved,
                            d = d,
                            proofs = proofs,
                            store = store,
                            saving = saving,
                            error = error,
                            date = date,
                            method = method,
                            reference = reference,
                            notes = notes,
                        )
                    },
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
