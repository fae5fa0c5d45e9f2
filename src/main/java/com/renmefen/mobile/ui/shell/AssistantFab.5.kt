package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Chat tab of the assistant. Work that must outlive this composable (send, voice commands, undo,
 * discard) runs in the caller's scope. Dialog loads (journal, history, resume) run in uiScope and
 * are cancelled when the tab leaves composition.
 */
@Composable
internal fun AssistantChatTab(
  state: AssistantState,
  repo: AssistantRepository?,
  screenContext: AiScreenContext?,
  scope: CoroutineScope,
  onOpenLink: (JulesLink) -> Unit,
  onGiveInstruction: () -> Unit,
  onMailDraft: (String) -> Unit,
) {
  val store = LocalAuthStore.current
  val context = LocalContext.current
  val uiScope = rememberCoroutineScope()
  val primary = krmPrimary
  val listState = rememberLazyListState()
  var input by remember { mutableStateOf("") }
  val jules = state.jules

  // Résolveur d'erreurs lisible, partagé par l'envoi, la voix, l'historique et l'annulation.
  val errorText: (Throwable) -> String = { e -> julesErrorText(e, store.errorText(e)) }

  // Câblage du discarder + restauration de la conversation de la session.
  LaunchedEffect(repo) {
    // With no repository nothing is wired or restored. The effect reruns once repo becomes
    // non-null.
    if (repo == null) return@LaunchedEffect
    // Discards launch in the caller's scope rather than uiScope, so leaving the tab does not
    // cancel one already started.
    jules.discarder = { token -> scope.launch { discard(repo, token) } }
    jules.attachPersistence(context, repo.sessionId)
    jules.restore(repo)
  }

  // Défilement auto vers le dernier message quand le nombre croît OU que le
  // dernier message se met à jour (streaming des réponses/étapes).
  val last = jules.messages.lastOrNull()
  // A cheap fingerprint of the last message. For example, 120 characters, 2 actions and 1 link
  // give 123. Streaming text or a new step changes the sum and retriggers the scroll; a change
  // that keeps the sum equal does not.
  val lastKey = (last?.content?.length ?: 0) + (last?.actions?.size ?: 0) + (last?.links?.size ?: 0)
  LaunchedEffect(jules.messages.size, lastKey) {
    // The empty hint item exists only when there are no messages, so here index size - 1 is always
    // the last message row.
    if (jules.messages.isNotEmpty()) listState.animateScrollToItem(jules.messages.size - 1)
  }

  // Mode conversation vocale mains-libres : la dictée part comme message, les
  // commandes vocales passent par le dépôt.
  val voiceSession = rememberJulesVoiceSession(
    jules,
    { draft ->
      input = ""
      // The input is cleared so typed text is not left behind after the dictated message goes out.
      jules.send(scope, repo ?: return@rememberJulesVoiceSession false, draft, screenContext, errorText)
      true
    },
    { command ->
      if (repo != null) {
        // Voice commands are dropped while there is no repository.
        jules.confirm(scope, repo, command.localId, command.index, errorText, true)
      }
    },
  )
  val voice = voiceSession.voice

  // Charge une seule fois le bloc Jules (suggestions + briefing).
  LaunchedEffect(repo, state.open) {
    // The flag lives on the shared state and is set before the fetch. Reopening the panel, even
    // mid-fetch, starts no second request, and a failed fetch is not retried here.
    if (repo == null || state.blockLoaded) return@LaunchedEffect
    state.blockLoaded = true
    // Any failure yields null, and the previous blockInfo is kept.
    val b = runCatching { repo.block() }.getOrNull()
    if (b != null) jules.blockInfo = b
    // The voice session always gets a block, falling back to the one already held when the fetch
    // failed.
    voiceSession.applyBlock(b ?: jules.blockInfo)
    // Le manifeste d'écrans n'est remplacé que si le bloc en renvoie.
    b?.screens?.takeIf { it.isNotEmpty() }?.let { KrmServedScreens.entries = it }
    val briefing = b?.briefing
    if (briefing != null && briefing.text.isNotBlank()) {
      // Le briefing remplace l'écoute automatique demandée à l'ouverture.
      state.listenOnOpen = false
      jules.showBriefing(briefing)
      voiceSession.sayBriefing(briefing.speak ?: briefing.text)
    } else if (state.listenOnOpen) {
      // Ouverture demandant l'écoute : on démarre le micro tout de suite.
      state.listenOnOpen = false
      // Avoids restarting the mic when it is already on or while a reply is pending.
      if (!voice.listening && !jules.sending) voiceSession.micTapped()
    }
  }
  // Reflète l'état de la conversation vocale dans l'état partagé de l'assistant.
  val talkState = voiceSession.talkState
  // Keyed on talkState, so talkActive is rewritten on every transition, including back to OFF.
  LaunchedEffect(talkState) { state.talkActive = voiceSession.talkState != JulesTalkState.OFF }

  var showJournal by remember { mutableStateOf(false) }
  // Id of the action awaiting undo confirmation. Null means no dialog.
  var undoAsk by remember { mutableStateOf<Long?>(null) }

  // Confirmation d'annulation d'une action Jules.
  undoAsk?.let { lid ->
    AlertDialog(
      onDismissRequest = { undoAsk = null },
      confirmButton = {
        TextButton(onClick = {
          undoAsk = null
          repo?.let { jules.undo(scope, it, lid, errorText) }
        }) { Text(jules.text("undo_button")) }
      },
      dismissButton = {
        TextButton(onClick = { undoAsk = null }) { Text(jules.text("cancel_button")) }
      },
      title = { Text(jules.text("undo_confirm_title"), style = KrmTheme.font(16, FontWeight.Bold)) },
      text = { Text(jules.text("undo_confirm_message"), style = KrmTheme.bodyFont) },
    )
  }

  // Journal des actions Jules.
  var journal by remember { mutableStateOf<List<JulesJournalItemDto>>(emptyList()) }
  var journalLoading by remember { mutableStateOf(false) }
  var tick by remember { mutableStateOf(0) }
  // À l'expiration de l'état « fait », le tic force un nouveau calcul de l'état du bloc.
  LaunchedEffect(jules.doneAt) {
    if (jules.doneAt != null) {
      // Waits out the "done" period plus a 50 ms margin so blockState sees it expired. For
      // example, doneSeconds = 3 waits 3050 ms. A new doneAt cancels the pending wait and starts
      // another.
      delay(jules.doneSeconds * 1000L + 50)
      tick++
    }
  }

  // Historique des conversations.
  var showHistory by remember { mutableStateOf(false) }
  var history by remember { mutableStateOf<List<AiConversationDto>>(emptyList()) }
  var historyLoading by remember { mutableStateOf(false) }
  var historyError by remember { mutableStateOf<String?>(null) }

  // Opens the dialog at once. On failure the last loaded journal stays shown, and the spinner
  // appears only while the list is still empty.
  fun openJournal() {
    showJournal = true
    if (repo != null) uiScope.launch {
      journalLoading = true
      val loaded = runCatching { repo.journal() }.getOrNull()
      if (loaded != null) journal = loaded.items.orEmpty()
      journalLoading = false
    }
  }

  // The previous error is cleared before retrying. A failure fills the banner instead of the list.
  fun openHistory() {
    showHistory = true
    if (repo != null) uiScope.launch {
      historyError = null
      historyLoading = true
      runCatching { repo.conversations() }
        .onSuccess { history = it.items.orEmpty() }
        .onFailure { historyError = errorText(it) }
      historyLoading = false
    }
  }

  // The fetched conversation is not used; jules.resume gets the list entry. The dialog closes
  // whether the fetch succeeds or fails.
  fun resume(conversation: AiConversationDto) {
    uiScope.launch {
      historyLoading = true
      runCatching { repo?.messages(conversation.id) }
        .onSuccess { jules.load(conversation.id, it?.items.orEmpty()) }
        .onFailure { historyError = errorText(it) }
      historyLoading = false
      showHistory = false
    }
  }

  // Ignored while a reply is pending or the trimmed text is empty. Input is cleared only when a
  // send actually starts.
  fun send() {
    if (jules.sending) return
    val text = input.trim()
    if (text.isEmpty()) return
    input = ""
    jules.send(scope, repo ?: return, text, screenContext, errorText)
  }

  Column(Modifier.fillMaxSize()) {
    // État du bloc, recalculé à chaque tic et à chaque changement d'écoute, d'envoi ou de message.
    val block = remember(tick, voice.listening, jules.sending, jules.messages.size, jules.messages.lastOrNull(), jules.doneAt) {
      jules.blockState(voice.listening)
    }

    // Mode conversation vocale : état évident + partiel live + bouton Stop.
    val talk = voiceSession.talkState
    if (talk != JulesTalkState.OFF) {
      // OFF is excluded by the enclosing check; the else branch only makes the when exhaustive.
      val talkColor = when (talk) {
        JulesTalkState.LISTENING -> JulesBlockState.LISTENING
        JulesTalkState.THINKING -> JulesBlockState.THINKING
        JulesTalkState.SPEAKING -> JulesBlockState.ANSWERING
        else -> JulesBlockState.UNAVAILABLE
      }
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = KrmTheme.spacing)
          .padding(bottom = 6.dp)
          .clip(RoundedCornerShape(12.dp))
          .background(Color(talkColor.argb).copy(alpha = 0.12f))
          .padding(horizontal = 10.dp, vertical = 8.dp)
          .semantics(mergeDescendants = true) {
            contentDescription = voiceSession.voiceText(JulesTalkTexts.stateKey(talk))
          },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // La pastille suit le niveau du micro pendant l'écoute.
        val s = if (talk == JulesTalkState.LISTENING) voice.level * 0.35f + 1f else 1f
        // A level of 1 draws the dot at 1.35×. Scaling in graphicsLayer leaves the 14 dp layout
        // size, so the text beside it does not move.
        Box(
          Modifier
            .size(14.dp)
            .graphicsLayer {
              scaleX = s; scaleY = s
            }
            .clip(CircleShape)
            .background(Color(talkColor.argb)),
        )
        Column(Modifier.weight(1f)) {
          Text(voiceSession.voiceText(JulesTalkTexts.stateKey(talk)), color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Bold))
          if (talk == JulesTalkState.LISTENING && voice.partial.isNotBlank()) {
            Text(voice.partial, color = KrmTheme.Gray.g600, maxLines = 2, overflow = TextOverflow.Ellipsis, style = KrmTheme.captionFont)
          } else if (talk == JulesTalkState.THINKING) {
            jules.currentStep?.let { Text(it, color = KrmTheme.Gray.g500, maxLines = 1, overflow = TextOverflow.Ellipsis, style = KrmTheme.captionFont) }
          }
        }
        KrmChip(voiceSession.voiceText("stop_button"), selected = true, onClick = { voiceSession.stopConversation() })
      }
    }
    Row(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = KrmTheme.spacing)
        .padding(bottom = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Box(
        Modifier
          .size(12.dp)
          .clip(CircleShape)
          .background(Color(block.argb)),
      )
      Column(Modifier.weight(1f)) {
        Text(block.label, color = KrmTheme.Gray.g900, style = KrmTheme.font(13.5, FontWeight.Bold))
        // Libellé d'étape en réflexion, sinon l'astuce idle.
        val sub = when (block) {
          JulesBlockState.THINKING -> jules.currentStep
          JulesBlockState.IDLE -> jules.text("hint_idle")
          else -> null
        }
        sub?.let { Text(it, color = KrmTheme.Gray.g500, maxLines = 1, overflow = TextOverflow.Ellipsis, style = KrmTheme.captionFont) }
      }
      // The count is appended only when positive, for example "(4)". It stays hidden while no
      // block has loaded.
      val done = jules.blockInfo?.doneTodayCount ?: 0
      KrmChip(
        "${jules.text("journal_title")}${if (done > 0) " ($done)" else ""}",
        selected = false,
        onClick = { openJournal() },
      )
    }

    if (showJournal) {
      AlertDialog(
        onDismissRequest = { showJournal = false },
        confirmButton = {
          TextButton(onClick = { showJournal = false }) { Text(jules.text("close_button")) }
        },
        title = { Text(jules.text("journal_title"), style = KrmTheme.font(16, FontWeight.Bold)) },
        text = {
          Column(
            Modifier
              .heightIn(max = 420.dp)
              .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
          ) {
            // The spinner shows only for a first load. A reload keeps the old items visible.
            if (journalLoading && journal.isEmpty()) KrmLoading()
            if (!journalLoading && journal.isEmpty()) {
              Text(
                jules.text("journal_empty"),
                color = KrmTheme.Gray.g500,
                style = KrmTheme.captionFont,
              )
            }
            journal.forEach { item ->
              Row(
                Modifier
                  .fillMaxWidth()
                  .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
              ) {
                val time = JulesBlockLogic.timeLabel(item.at)
                Text(time, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                Column(Modifier.weight(1f)) {
                  Text(
                    item.label,
                    style = KrmTheme.font(13.5, FontWeight.SemiBold),
                    color = if (item.isUndone) KrmTheme.Gray.g500 else KrmTheme.Gray.g900,
                  )
                  item.summary?.takeIf(String::isNotBlank)?.let {
                    Text(
                      it,
                      color = KrmTheme.Gray.g600,
                      maxLines = 3,
                      overflow = TextOverflow.Ellipsis,
                      style = KrmTheme.captionFont,
                    )
                  }
                  if (item.isUndone) {
                    Text(
                      item.undoMessage ?: jules.text("undone"),
                      color = KrmTheme.Gray.g500,
                      style = KrmTheme.captionFont,
                    )
                  }
                  // « Ouvrir » (lien d'origine) et « Annuler » (avec confirmation).
                  Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                  ) {
                    // Offered only with a non-blank URL. The journal closes before navigating.
                    item.open?.url?.takeIf(String::isNotBlank)?.let { openUrl ->
                      KrmChip(jules.text("open_button"), selected = false, onClick = {
                        showJournal = false
                        onOpenLink(JulesLink(jules.text("open_button"), openUrl))
                      })
                    }
                    // The journal closes and the confirmation dialog takes over through undoAsk.
                    if (item.undoable) {
                      KrmChip(jules.text("undo_button"), selected = false, onClick = {
                        showJournal = false
                        undoAsk = item.id
                      })
                    }
                  }
                }
              }
              KrmDivider()
            }
          }
        },
      )
    }

    // Historique + nouvelle conversation + réglage de lecture à voix haute.
    Row(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = KrmTheme.spacing)
        .padding(bottom = 6.dp),
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      KrmChip("Historique", selected = false, onClick = { openHistory() })
      // « Nouvelle conversation » n'est proposé qu'avec une conversation en cours.
      if (jules.conversationId != null || jules.messages.isNotEmpty()) {
        // Speech is stopped first so an old reply is not read over the new conversation.
        KrmChip("Nouvelle conversation", selected = false, onClick = {
          voiceSession.stopSpeaking(); jules.startNew()
        })
      }
      Spacer(Modifier.weight(1f))
      // « Stop » seulement pendant la lecture hors conversation vocale ; sinon le
      // menu des modes de lecture à voix haute.
      if (voice.speaking && voiceSession.talkState == JulesTalkState.OFF) {
        // Stops reading aloud only; a voice conversation has its own Stop above.
        KrmChip("Stop", selected = true, onClick = { voiceSession.stopSpeaking() })
      } else {
        Box {
          var readAloudMenu by remember { mutableStateOf(false) }
          val mode = voiceSession.readAloud
          val modeLabel = when (mode) {
            JulesReadAloud.VOICE -> "quand je parle"
            JulesReadAloud.ALWAYS -> "toujours"
            JulesReadAloud.NEVER -> "jamais"
          }
          KrmChip("Voix : $modeLabel", selected = mode != JulesReadAloud.NEVER, onClick = { readAloudMenu = true })
          DropdownMenu(
            expanded = readAloudMenu,
            onDismissRequest = { readAloudMenu = false },
            containerColor = KrmTheme.cardBackground,
          ) {
            Text(
              "Lire les réponses à voix haute",
              Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
              color = KrmTheme.Gray.g500,
              style = KrmTheme.captionFont,
            )
            JulesReadAloud.entries.forEach { option ->
              val selected = option == mode
              // The menu lists the enum constant names, while the chip shows the French label.
              DropdownMenuItem(
                text = { Text(option.name, color = if (selected) primary else KrmTheme.Gray.g900) },
                onClick = { readAloudMenu = false; voiceSession.updateReadAloud(option) },
              )
            }
          }
        }
      }
    }

    // Démarrage de la conversation vocale + consigne manuelle.
    Row(
      Modifier
        .fillMaxWidth()
        .horizontalScroll(rememberScrollState())
        .padding(horizontal = KrmTheme.spacing)
        .padding(bottom = 6.dp),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // Offered only when no conversation is running, voice is enabled in the config, and a
      // repository exists.
      if (voiceSession.talkState == JulesTalkState.OFF && voiceSession.config.enabled && repo != null) {
        KrmChip(voiceSession.voiceText("start_button"), selected = false, onClick = { voiceSession.startConversation() })
      }
      val instructionLabel = jules.text("give_instruction").ifBlank { "Donner une consigne" }
      // The voice conversation is stopped before handing over to manual instruction entry.
      KrmChip(instructionLabel, selected = false, onClick = {
        voiceSession.stopConversation()
        onGiveInstruction()
      })
    }

    if (showHistory) {
      AlertDialog(
        onDismissRequest = { showHistory = false },
        confirmButton = {
          TextButton(onClick = { showHistory = false }) { Text("Fermer") }
        },
        title = { Text("Historique") },
        text = {
          Column(
            Modifier
              .heightIn(max = 420.dp)
              .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(2.dp),
          ) {
            historyError?.let { KrmErrorBanner(it) }
            if (historyLoading && history.isEmpty()) KrmLoading()
            if (!historyLoading && history.isEmpty() && historyError == null) {
              Text("Aucune conversation.", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
            }
            // Rows are not clickable while loading, so two resumes cannot overlap.
            history.forEach { conversation ->
              Column(
                Modifier
                  .fillMaxWidth()
                  .clickable(enabled = !historyLoading) { resume(conversation) }
                  .padding(vertical = 8.dp),
              ) {
                // Titre du serveur, sinon « Conversation #id ».
                val title = conversation.title?.takeIf(String::isNotBlank)
                  ?: "Conversation #${conversation.id}"
                // The conversation currently open is highlighted in the primary colour.
                Text(
                  title,
                  style = KrmTheme.font(14, FontWeight.SemiBold),
                  color = if (jules.conversationId == conversation.id) primary else KrmTheme.Gray.g900,
                  maxLines = 2,
                  overflow = TextOverflow.Ellipsis,
                )
                conversation.lastMessageAt?.let { relativeTime(it) }?.takeIf(String::isNotBlank)?.let { stamp ->
                  Text(stamp, color = KrmTheme.Gray.g500, maxLines = 1, style = KrmTheme.captionFont)
                }
              }
              KrmDivider()
            }
          }
        },
      )
    }

    // Mail actuellement au centre de la conversation, avec une croix pour l'écarter.
    val focus = jules.mailFocus
    if (focus != null) {
      Row(
        Modifier
          .padding(horizontal = KrmTheme.spacing)
          .padding(bottom = 8.dp)
          .clip(RoundedCornerShape(50))
          .background(KrmTheme.info.copy(alpha = 0.1f))
          .padding(start = 10.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        Icon(
          Icons.Filled.Email,
          contentDescription = null,
          modifier = Modifier.size(14.dp),
          tint = KrmTheme.info,
        )
        Text(
          focus.chip,
          Modifier.weight(1f, fill = false),
          color = KrmTheme.info,
          style = KrmTheme.font(12.5, FontWeight.SemiBold),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        // A 28 dp touch target around a 14 dp icon. The description sits here because the icon has
        // none.
        Box(
          Modifier
            .size(28.dp)
            .clip(CircleShape)
            .clickable { jules.releaseMailFocus(focus.uuid) }
            .semantics { contentDescription = "Ne plus parler de ce mail" },
          contentAlignment = Alignment.Center,
        ) {
          Icon(
            Icons.Filled.Close,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = KrmTheme.info,
          )
        }
      }
    }

    jules.error?.let {
      KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp))
    }

    // Message de la dictée (permission, réseau…), avec l'accès aux réglages si le micro est refusé.
    voice.notice?.let {
      Column(
        Modifier
          .padding(horizontal = KrmTheme.spacing)
          .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        KrmErrorBanner(it)
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          if (voiceSession.micDenied) {
            KrmChip("Ouvrir les réglages", selected = false, onClick = { openKrmAppSettings(context) })
          }
          // Clearing the notice hides this whole block.
          KrmChip("OK", selected = false, onClick = { voice.notice = null })
        }
      }
    }

    LazyColumn(
      modifier = Modifier.fillMaxWidth().weight(1f),
      state = listState,
      contentPadding = PaddingValues(horizontal = KrmTheme.spacing, vertical = 8.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // This extra item appears only with no messages, which keeps message indices aligned for the
      // auto-scroll.
      if (jules.messages.isEmpty()) {
        item {
          JulesEmptyHint(jules, screenContext)
        }
      }
      // localId must be unique across messages; LazyColumn rejects duplicate keys.
      items(jules.messages, key = { it.localId }) { m ->
        AssistantMessageRow(m, repo, jules, scope, errorText, onOpenLink, onMailDraft) { undoAsk = it }
      }
    }
    KrmDivider()
    Row(
      Modifier
        .fillMaxWidth()
        .background(KrmTheme.cardBackground)
        .padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
      verticalAlignment = Alignment.Bottom,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // While listening, the field mirrors the live partial transcript and ignores edits. It is
      // also disabled during a send or without a repository.
      KrmTextField(
        label = null,
        value = if (voice.listening) voice.partial else input,
        onValueChange = { if (!voice.listening) input = it },
        modifier = Modifier.weight(1f),
        placeholder = if (voice.listening) "J'écoute…" else "Demandez à Jules…",
        capitalization = KeyboardCapitalization.Sentences,
        imeAction = ImeAction.Send,
        singleLine = false,
        minLines = 1,
        onImeAction = { send() },
        enabled = !jules.sending && repo != null && !voice.listening,
      )
      // Micro : appui court = dictée, appui long = conversation vocale mains-libres.
      // Le bouton grossit avec le niveau du micro pendant l'écoute.
      val micScale = if (voice.listening) voice.level * 0.18f + 1f else 1f
      // A level of 1 gives 1.18×. The 44 dp layout size is unchanged, so the row does not reflow.
      Box(
        modifier = Modifier
          .size(44.dp)
          .graphicsLayer {
            scaleX = micScale
            scaleY = micScale
          }
          .clip(CircleShape)
          .background(if (voice.listening) KrmTheme.danger else primary.copy(alpha = 0.12f))
          .combinedClickable(
            enabled = repo != null,
            onLongClickLabel = voiceSession.voiceText("start_button"),
            onLongClick = { voiceSession.startConversation() },
            onClick = { voiceSession.micTapped() },
          )
          .semantics {
            contentDescription = if (voice.listening) "Terminer la dictée" else "Parler à Jules"
          },
        contentAlignment = Alignment.Center,
      ) {
        Icon(
          if (voice.listening) Icons.Filled.Stop else Icons.Filled.Mic,
          contentDescription = null,
          modifier = Modifier.size(22.dp),
          tint = if (voice.listening) Color.White else primary,
        )
      }
      // Pendant l'attente, l'envoi devient « stop » : il coupe la voix et la réponse en cours.
      if (jules.sending) {
        // Replaces the send button while a reply is pending: speech stops first, then the reply.
        Box(
          modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(primary)
            .clickable { voiceSession.stopSpeaking(); jules.stop() },
          contentAlignment = Alignment.Center,
        ) {
          Icon(Icons.Filled.Stop, contentDescription = "Arrêter la réponse", modifier = Modifier.size(20.dp), tint = Color.White)
        }
      } else {
        // Au repos : bouton d'envoi, inerte tant que la saisie est vide.
        val hasInput = input.isNotBlank()
        // Disabled for blank input. send() trims as well, so whitespace alone never goes out.
        Box(
          modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (hasInput) primary else KrmTheme.Gray.g300)
            .clickable(enabled = hasInput) { send() },
          contentAlignment = Alignment.Center,
        ) {
          Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Envoyer", modifier = Modifier.size(20.dp), tint = Color.White)
        }
      }
    }
  }
}

/** Un message du fil, avec ses actions (confirmer, annuler, défaire) et le dépôt de brouillon de mail. */
@Composable
internal fun AssistantMessageRow(
  m: AssistantMessage,
  repo: AssistantRepository?,
  jules: JulesConversation,
  scope: CoroutineScope,
  errorText: (Throwable) -> String,
  onOpenLink: (JulesLink) -> Unit,
  onMailDraft: (String) -> Unit,
  onUndo: (Long) -> Unit,
) {
  ChatBubble(
    m,
    onConfirm = repo?.let { r -> { i: Int -> jules.confirm(scope, r, m.localId, i, errorText) } },
    onCancel = { i -> jules.cancelAction(m.localId, i) },
    onOpenLink = onOpenLink,
    onPutInMail = { jules.putInMailReply(m.localId)?.let(onMailDraft) },
    onUndo = onUndo,
  )
}

/** Fil vide : l'invitation de Jules et la page dont il sera question. */
@Composable
internal fun JulesEmptyHint(jules: JulesConversation, screenContext: AiScreenContext?) {
  Column(
    Modifier.fillMaxWidth().padding(vertical = 24.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    Text(jules.text("hint_idle"), color = KrmTheme.Gray.g700, style = KrmTheme.font(15, FontWeight.SemiBold))
    screenContext?.let { Text(it.aboutLabel, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
  }
}
