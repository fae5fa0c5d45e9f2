/*
 * Fetches, accepts and rejects timesheet suggestions through ApiClient, and renders them for the
 * user. Three repository extensions cover the calls: one loads a week's suggestions, one accepts a
 * suggestion with optional hours and description and returns the updated week, and one rejects a
 * suggestion. The banner lists the suggestions but makes no network calls itself; tapping accept
 * or ignore only passes the tapped item to the caller's callbacks. The accept sheet keeps editable
 * hours and a description in local state and hands them to a suspend onConfirm. A busy flag blocks
 * repeat submissions while onConfirm runs.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

import kotlinx.coroutines.launch

/**
 * The week_start query parameter is sent only when weekStart is non-null; a null weekStart sends
 * an empty parameter map. The request has no body.
 */
suspend fun TimesheetRepository.suggestions(weekStart: String?): TsSuggestionsPayload =
  ApiClient.call(
    session, TsSuggestionsPayload::class.java, "GET", "api/v1/mobile/timesheets/suggestions",
    if (weekStart != null) mapOf("week_start" to weekStart) else emptyMap(),
    null,
  )

/**
 * Hours and description go into the body exactly as given, nulls included, and the response is
 * deserialized as a TsWeek.
 */
suspend fun TimesheetRepository.acceptSuggestion(id: Long, hours: Double?, description: String?): TsWeek =
  ApiClient.call(
    session, TsWeek::class.java, "POST", "api/v1/mobile/timesheets/suggestions/$id/accept",
    emptyMap(),
    TsSuggestionAcceptBody(hours = hours, description = description),
  )

/**
 * Uses callVoid, so no response body is read and the function returns Unit.
 */
suspend fun TimesheetRepository.rejectSuggestion(id: Long) {
  ApiClient.callVoid(session, "POST", "api/v1/mobile/timesheets/suggestions/$id/reject")
}

/**
 * Carte regroupant les présences détectées sur la semaine affichée (issues
 * de l'historique véhicule / position téléphone). Chaque ligne : accepter
 * (ajoute une ligne à la feuille) ou ignorer. Actions masquées en semaine verrouillée.
 */
@Composable
fun TimesheetSuggestionsBanner(
  suggestions: List<TsSuggestion>,
  locked: Boolean,
  onAccept: (TsSuggestion) -> Unit,
  onReject: (TsSuggestion) -> Unit,
) {
  // Read once and reused for the row icons and the accept button background.
  val primary = krmPrimary
  KrmCard(modifier = Modifier.padding(horizontal = KrmTheme.spacing), padding = 0.dp) {
    Column {
      // En-tête
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .background(KrmTheme.warning.copy(alpha = 0.08f))
          .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        Icon(Icons.Filled.MyLocation, null, modifier = Modifier.size(18.dp), tint = KrmTheme.warning)
        Text(
          "Présences détectées",
          modifier = Modifier.weight(1f),
          style = KrmTheme.font(14, FontWeight.SemiBold),
          color = KrmTheme.Gray.g900,
        )
        // The badge shows suggestions.size, so an empty list shows "0" with no rows under the
        // explanatory text.
        Text(
          suggestions.size.toString(),
          style = KrmTheme.font(12, FontWeight.Bold),
          color = Color.White,
          modifier = Modifier
            .clip(CircleShape)
            .background(KrmTheme.warning)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        )
      }
      Text(
        "D'après la position de votre véhicule ou de votre téléphone. " +
          "Acceptez pour ajouter la ligne à votre feuille (heures modifiables), ou ignorez.",
        style = KrmTheme.captionFont,
        color = KrmTheme.Gray.g500,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
      )
      // Each row gets its own divider above it, so the first row is also separated from the
      // explanatory text.
      suggestions.forEach { s ->
        KrmDivider()
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
          verticalAlignment = Alignment.Top,
          horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          Icon(
            Icons.Filled.Construction, null,
            modifier = Modifier.size(20.dp).padding(top = 2.dp),
            tint = primary,
          )
          Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(s.title, style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
            Text(
              "${s.dayLabel} · ${s.arrivedAt} – ${s.leftAt} · ${fmtHours(s.suggestedHours)}",
              style = KrmTheme.captionFont,
              color = KrmTheme.Gray.g600,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
              // Confidence is shown only when it is non-null. A value of 70 or more uses the
              // success colour: 70 shows in success, 69 in warning.
              s.confidence?.let { c ->
                Text(
                  "Confiance $c %",
                  style = KrmTheme.font(11, FontWeight.Medium),
                  color = if (c >= 70) KrmTheme.success else KrmTheme.warning,
                )
              }
              // A null or blank vehicle falls back to "téléphone"; the accept sheet uses the same
              // fallback.
              Text(
                "· ${s.vehicle?.takeIf { it.isNotBlank() } ?: "téléphone"}",
                style = KrmTheme.font(11),
                color = KrmTheme.Gray.g500,
              )
            }
          }
          // When locked, both buttons are left out entirely rather than disabled; the note at the
          // bottom of the card explains why.
          if (!locked) {
            Row(
              horizontalArrangement = Arrangement.spacedBy(6.dp),
              verticalAlignment = Alignment.Top,
            ) {
              // A missing can map and a missing key both count as allowed; only an explicit false
              // hides a button. For example, can = {"accept": false} shows only the ignore button.
              if (s.can?.get("reject") != false) {
                Box(
                  modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(KrmTheme.Gray.g100)
                    .clickable { onReject(s) },
                  contentAlignment = Alignment.Center,
                ) {
                  Icon(Icons.Filled.Close, "Ignorer", modifier = Modifier.size(16.dp), tint = KrmTheme.Gray.g600)
                }
              }
              if (s.can?.get("accept") != false) {
                Box(
                  modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(primary)
                    .clickable { onAccept(s) },
                  contentAlignment = Alignment.Center,
                ) {
                  Icon(Icons.Filled.Check, "Accepter", modifier = Modifier.size(16.dp), tint = Color.White)
                }
              }
            }
          }
        }
      }
      if (locked) {
        Text(
          "Semaine en approbation : les suggestions ne peuvent plus être acceptées.",
          style = KrmTheme.captionFont,
          color = KrmTheme.Gray.textMuted,
          modifier = Modifier.padding(horizontal = 14.dp).padding(bottom = 10.dp),
        )
      }
    }
  }
}

/**
 * Feuille modulable d'acceptation d'une suggestion : heures éditables
 * (défaut = temps observé) + description optionnelle. Confirmée → la ligne
 * est ajoutée à la feuille de la semaine.
 */
@Composable
fun TimesheetSuggestionAcceptSheet(
  suggestion: TsSuggestion,
  onDismiss: () -> Unit,
  onConfirm: suspend (hours: Double, description: String) -> Unit,
) {
  val primary = krmPrimary
  val scope = rememberCoroutineScope()
  // skipPartiallyExpanded makes the sheet open straight to full height.
  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  // Seeded from suggestedHours on first composition. Because remember has no key, these three
  // values persist for as long as this composable stays in the composition, even if a different
  // suggestion is passed in.
  var hours by remember { mutableStateOf(suggestion.suggestedHours) }
  var description by remember { mutableStateOf("") }
  // Drives the button's loading state and stops a second confirm from starting while one is
  // running.
  var busy by remember { mutableStateOf(false) }

  KrmModalBottomSheet(
    onDismissRequest = onDismiss,
    sheetState = sheetState,
    containerColor = KrmTheme.cardBackground,
  ) {
    Column(
      modifier = Modifier
        .padding(horizontal = KrmTheme.spacing)
        .padding(bottom = 28.dp),
      verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
      Text("Accepter la présence", style = KrmTheme.headingFont, color = KrmTheme.Gray.g900)
      KrmCard(padding = 12.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
          InfoRow("Affaire", suggestion.title)
          InfoRow("Date", suggestion.dayLabel)
          InfoRow("Créneau", "${suggestion.arrivedAt} – ${suggestion.leftAt}")
          InfoRow("Détecté via", suggestion.vehicle?.takeIf { it.isNotBlank() } ?: "téléphone")
        }
      }
      // Heures ajustables (pas de 15 min)
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          "Heures",
          style = KrmTheme.font(12.5, FontWeight.SemiBold),
          color = KrmTheme.Gray.g700,
          modifier = Modifier.weight(1f),
        )
        // Redrawn on every change to hours, since hours is snapshot state.
        Text(fmtHours(hours), style = KrmTheme.font(17, FontWeight.Bold), color = primary)
        Spacer(Modifier.width(10.dp))
        Row(
          modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(KrmTheme.Gray.g100),
        ) {
          // Decrements only if the result stays at or above 0.25: 0.5 becomes 0.25, while 0.25
          // stays put. Steps keep any off-grid offset from the start value, so 7.1 becomes 6.85.
          Box(
            modifier = Modifier
              .size(36.dp)
              .clickable { if (hours - 0.25 >= 0.25) hours -= 0.25 },
            contentAlignment = Alignment.Center,
          ) {
            Icon(Icons.Filled.Remove, "Moins", modifier = Modifier.size(18.dp), tint = KrmTheme.Gray.g700)
          }
          Box(
            modifier = Modifier
              .width(1.dp)
              .height(24.dp)
              .align(Alignment.CenterVertically)
              .background(KrmTheme.Gray.g300),
          )
          // Increments only while the result is at most 24.0: 23.75 becomes 24.0, and 24.0 stays
          // put.
          Box(
            modifier = Modifier
              .size(36.dp)
              .clickable { if (hours + 0.25 <= 24.0) hours += 0.25 },
            contentAlignment = Alignment.Center,
          ) {
            Icon(Icons.Filled.Add, "Plus", modifier = Modifier.size(18.dp), tint = KrmTheme.Gray.g700)
          }
        }
      }
      // Description starts empty and is trimmed only when confirming, so surrounding whitespace
      // stays visible while the user edits.
      KrmTextField(
        "Description (optionnelle)",
        description,
        { description = it },
        capitalization = KeyboardCapitalization.Sentences,
        singleLine = false,
        minLines = 2,
      )
      Text(
        "La ligne est créée sur l'affaire, avec la plage horaire détectée, dans votre feuille de la semaine.",
        style = KrmTheme.captionFont,
        color = KrmTheme.Gray.g500,
      )
      KrmPrimaryButton(
        "Ajouter à ma feuille",
        icon = Icons.Filled.Check,
        loading = busy,
      ) {
        // The coroutines run on the composition's main-thread dispatcher. The first one sets busy
        // before suspending in onConfirm, so a second tap's coroutine sees busy and returns early.
        scope.launch {
          if (busy) return@launch
          busy = true
          // The finally block clears busy even if onConfirm throws, so the button becomes usable
          // again; the exception still propagates out of the coroutine. The sheet does not close
          // itself after confirming, so closing is left to the caller.
          try { onConfirm(hours, description.trim()) } finally { busy = false }
        }
      }
      // Cancel calls the same onDismiss as dismissing the sheet by gesture, so the caller cannot
      // tell the two apart.
      KrmSecondaryButton("Annuler", onClick = onDismiss)
    }
  }
}

/**
 * The label column has a fixed width of 90dp so values line up across rows; the value takes the
 * remaining width and wraps within it.
 */
@Composable
private fun InfoRow(label: String, value: String) {
  Row(modifier = Modifier.fillMaxWidth()) {
    Text(label, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, modifier = Modifier.width(90.dp))
    Text(value, style = KrmTheme.bodyFont, color = KrmTheme.Gray.g900, modifier = Modifier.weight(1f))
  }
}
