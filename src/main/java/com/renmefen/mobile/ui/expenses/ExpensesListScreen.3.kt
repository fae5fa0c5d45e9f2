package com.renmefen.mobile.ui.expenses

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.theme.krmPrimary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Feuille « Nouvelle note de frais » : titre/notes pilotés par le schéma serveur
 *  (ServerFormSchemaStore), rattachements affaire/client, création en brouillon. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpenseNewSheet(onDismiss: () -> Unit, onCreated: (ExpenseDetail) -> Unit) {
    val store = LocalAuthStore.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // No session means no repository; it is rebuilt whenever the session changes.
    val repo = remember(store.session) { store.session?.let { ExpenseRepository(it) } }
    val schema = remember {
        // The cached schema is shown at once, and the effect below may replace it with a fresh
        // copy.
        androidx.compose.runtime.mutableStateOf(ServerFormSchemaStore.cached(store.session, "expense_report", "create"))
    }
    androidx.compose.runtime.LaunchedEffect(store.session) {
        store.session?.let { s ->
            val cap = store.hasCapability("forms.schema.expense_report")
            // A failed or empty load keeps the cached schema, so an offline start still shows the
            // last known form.
            schema.value = ServerFormSchemaStore.load(s, "expense_report", "create", cap) ?: schema.value
        }
    }
    val sc = schema.value
    val lineSchema = remember {
        androidx.compose.runtime.mutableStateOf(ServerFormSchemaStore.cached(store.session, "expense_line", "create"))
    }
    androidx.compose.runtime.LaunchedEffect(store.session) {
        store.session?.let { s ->
            if (lineSchema.value == null) {
                val cap = store.hasCapability("forms.schema.expense_line")
                lineSchema.value = ServerFormSchemaStore.load(s, "expense_line", "create", cap)
            }
        }
    }

    val titleState = remember { androidx.compose.runtime.mutableStateOf(ExpenseReportForm.initialTitle(sc, java.time.LocalDate.now())) }
    var title by titleState
    var titleTouched by remember { androidx.compose.runtime.mutableStateOf(false) }
    // The title is re-derived from the schema and today's date whenever the schema arrives or
    // changes. After the first keystroke titleTouched stops this from overwriting the user's text.
    androidx.compose.runtime.LaunchedEffect(sc?.version, sc) {
        if (sc != null && !titleTouched) title = ExpenseReportForm.initialTitle(sc, java.time.LocalDate.now())
    }
    val notesState = remember { androidx.compose.runtime.mutableStateOf("") }
    var notes by notesState
    val affaireState = remember { androidx.compose.runtime.mutableStateOf<Pair<Long, String>?>(null) }
    var affaire by affaireState
    val customerState = remember { androidx.compose.runtime.mutableStateOf<Pair<Long, String>?>(null) }
    var customer by customerState
    val savingState = remember { androidx.compose.runtime.mutableStateOf(false) }
    var saving by savingState
    // Progression après création, affichée sous le formulaire ; la feuille reste ouverte.
    // Une fois la note créée, « Créer » devient « Ajouter les tickets » ; le header ferme.
    val progressState = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    var progress by progressState
    val errorState = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    var error by errorState
    val fieldErrsState = remember { androidx.compose.runtime.mutableStateOf(FormFieldErrors()) }
    var fieldErrs by fieldErrsState
    // Rebuilt on every recomposition. The keys are the field names used for validation and error
    // lookup.
    val watchedNew = mapOf(
        "title" to title,
        "notes" to notes,
        "affaire_id" to affaire?.first,
        "customer_id" to customer?.first,
    )
    // Tickets en attente d'envoi, rejoués après la création.
    val pendingReceipts = remember { androidx.compose.runtime.mutableStateListOf<PendingReceipt>() }
    // La note créée (détail complet).
    val createdExpenseState = remember { androidx.compose.runtime.mutableStateOf<ExpenseDetail?>(null) }
    var createdExpense by createdExpenseState
    // Dernier ExpenseDetail connu, gardé pour pouvoir livrer la note à la fermeture.
    val lastDetailState = remember { androidx.compose.runtime.mutableStateOf<ExpenseDetail?>(null) }
    var lastDetail by lastDetailState
    // Once a note exists, closing passes it to onCreated instead of onDismiss, so the caller is
    // not left without it.
    val doClose = {
        // Une note déjà créée est livrée à la fermeture ; sinon la feuille est simplement fermée.
        (lastDetail ?: createdExpense)?.let { onCreated(it) } ?: onDismiss()
    }
    // Fichier privé cible de la prise de vue caméra ; effacé après résultat.
    val cameraFile = remember { androidx.compose.runtime.mutableStateOf<java.io.File?>(null) }
    // Photo en cours de préparation (lecture + compression) : le bouton affiche une progression.
    val preparingPhoto = remember { androidx.compose.runtime.mutableStateOf(false) }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris ->
        // Lecture et compression hors du thread UI, une image après l'autre.
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch { addGalleryPhotos(uris, context, scope, pendingReceipts, preparingPhoto, errorState, lineSchema) }
    }
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        // Le fichier privé n'est libéré qu'après l'ajout ou l'échec.
        val file = cameraFile.value
        cameraFile.value = null
        if (taken && file != null) scope.launch { addCameraPhoto(file, scope, pendingReceipts, preparingPhoto, errorState, lineSchema) }
        else file?.delete()
    }
    // Creation is blocked while a photo is being prepared, so the snapshot taken in save()
    // includes it.
    val canCreate = !saving && !preparingPhoto.value &&
        ExpenseReportForm.canSubmit(sc)

    // Création de la note en brouillon, puis une ligne par ticket en attente (expenseNewSheetSave).
    fun save() = expenseNewSheetSave(
        repo, canCreate, sc, scope, titleState, notesState, affaireState, customerState, watchedNew,
        fieldErrsState, errorState, pendingReceipts, onCreated, store, savingState, createdExpenseState,
        lastDetailState, progressState, lineSchema,
    )

    // Swipe-down and scrim taps go through doClose as well, with the same handover rule as the
    // close button.
    KrmModalBottomSheet(onDismissRequest = doClose, sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = com.renmefen.mobile.ui.theme.KrmTheme.pageBackground) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = com.renmefen.mobile.ui.theme.KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Nouvelle note de frais", Modifier.weight(1f), color = com.renmefen.mobile.ui.theme.KrmTheme.Gray.g900, style = com.renmefen.mobile.ui.theme.KrmTheme.font(17, FontWeight.Bold))
                // Filet de sécurité : même une fois créée, on peut toujours fermer la feuille.
                IconButton(onClick = doClose) { Icon(Icons.Filled.Close, contentDescription = "Fermer") }
            }
            // The height cap makes long content scroll inside the sheet while the header row stays
            // visible.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 620.dp).verticalScroll(rememberScrollState()).padding(com.renmefen.mobile.ui.theme.KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(com.renmefen.mobile.ui.theme.KrmTheme.spacing),
            ) {
            error?.let { KrmErrorBanner(it) }

            // Tickets : zone intégrée au formulaire (devant le titre), stockés localement
            // jusqu'à la création de la note, puis envoyés comme annexes.
            KrmCard(padding = 12.dp, content = {
                ExpenseNewSheetColumnContent(pendingReceipts, preparingPhoto, context, takePhoto, picker, cameraFile)
            })

            // Input is clipped with the schema's rules before it is stored, and any edit marks the
            // title as user-owned.
            KrmTextField(ExpenseReportForm.titleLabel(sc), title,
                { title = ExpenseReportForm.clip(sc, "title", title, it); titleTouched = true },
                placeholder = "Ex. Déplacement client septembre", capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Next, enabled = ExpenseReportForm.editable(sc, "title"))
            FieldErrorText(fieldErrs.message("title", watchedNew))
            KrmTextField(ExpenseReportForm.notesLabel(sc), notes,
                { notes = ExpenseReportForm.clip(sc, "notes", notes, it) },
                placeholder = "Contexte, commentaire…", capitalization = KeyboardCapitalization.Sentences, singleLine = false, maxLines = 3, enabled = ExpenseReportForm.editable(sc, "notes"))
            FieldErrorText(fieldErrs.message("notes", watchedNew))

            // Rattachements affaire/client.
            ExpenseLinkFields(
                schema = sc,
                affaire = affaire,
                customer = customer,
                onAffaire = { affaire = it },
                onCustomer = { customer = it },
                errorOf = { fieldErrs.message(it, watchedNew) },
            )

            // This warning uses the same condition that disables the create button.
            if (!ExpenseReportForm.canSubmit(sc)) Text("Votre compte ne permet pas de créer une note de frais.", color = com.renmefen.mobile.ui.theme.KrmTheme.warning, style = com.renmefen.mobile.ui.theme.KrmTheme.captionFont)

            // Le statut guide l'étape : progression après création, sinon rappel du brouillon.
            Text(
                progress ?: "La note est créée en brouillon : ajoutez/corrigez ses lignes de frais, puis soumettez-la.",
                color = if (progress != null) krmPrimary else com.renmefen.mobile.ui.theme.KrmTheme.Gray.g500,
                style = com.renmefen.mobile.ui.theme.KrmTheme.captionFont,
            )
            KrmPrimaryButton(
                text = when {
                    saving -> "Création…"
                    // After creation the label changes, but the click still runs save() under the
                    // same canCreate condition.
                    createdExpense != null -> "Ajouter les tickets"
                    else -> "Créer la note"
                },
                icon = Icons.Filled.Add,
                loading = saving,
                enabled = canCreate,
                onClick = { save() },
            )
            Spacer(Modifier.height(16.dp))
        }
        }
    }
}
