package com.renmefen.mobile.ui.shell

/**
 * The localId default draws from a shared counter, so copy() keeps the id while each new
 * construction takes the next.
 */
data class AssistantMessage(
  val role: String,
  val content: String,
  // Stable local identity; `content` can change, so this id identifies the message.
  val localId: Long = localIds.getAndIncrement(),
  val streaming: Boolean = false,
  val status: String? = null,
  val links: List<JulesLink> = emptyList(),
  val actions: List<JulesPendingAction> = emptyList(),
  // Mail-draft binding token plus the UI-only delivered flag.
  val mailUuid: String? = null,
  val mailDraftDelivered: Boolean = false,
  val steps: List<JulesStep> = emptyList(),
  val speech: String? = null,
  val speechConfirm: String? = null,
  val voiceConfirmable: Boolean? = null,
)
