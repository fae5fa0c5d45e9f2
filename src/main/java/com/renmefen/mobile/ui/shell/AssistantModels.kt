/*
 * Defines the assistant's transcript blocks, plan step states and the streaming events, and turns
 * each server-sent-event line into an event. parseJulesSseLine reads only "data:" lines, parses
 * their JSON into a map and picks the event from its "type" field. It returns null for anything it
 * cannot use, so one bad line does not end the stream. StreamAccumulator is an immutable set of
 * fields that match the event payloads, so it is changed by copying.
 */
package com.renmefen.mobile.ui.shell

/**
 * Each subtype is one kind of entry that can appear in the assistant transcript.
 */
sealed class JulesBlock {
    data class User(val text: String) : JulesBlock()
    data class Assistant(val text: String, val navigate: JulesNavigate? = null) : JulesBlock()
    data class Plan(val steps: List<JulesPlanStepUi>) : JulesBlock()
    data class Navigation(val navigate: JulesNavigate) : JulesBlock()
    data class Suggestions(val actions: List<AiOpenLinkDto>) : JulesBlock()
    data class ErrorMsg(val message: String) : JulesBlock()
    data class History(val conversationId: Long?, val messageId: Long?, val speech: String?) : JulesBlock()
}

data class JulesPlanStepUi(val id: String, val label: String, val status: JulesStatus)

enum class JulesStatus { WAIT, RUN, DONE, ERR }

sealed class JulesEvent {
    data class Start(val conversationId: Long?) : JulesEvent()
    data class Step(val id: String, val label: String) : JulesEvent()
    data class StepDone(val id: String) : JulesEvent()
    data class ToolStart(val message: String?) : JulesEvent()
    data object ToolDone : JulesEvent()
    data class Chunk(val content: String) : JulesEvent()
    data class Navigate(val navigate: JulesNavigate) : JulesEvent()
    data class ServerAction(val action: AiServerActionDto) : JulesEvent()
    data class DirectAction(val url: String?, val label: String?, val conversationId: Long?) : JulesEvent()
    data class Done(
        val conversationId: Long?,
        val messageId: Long?,
        val speech: String?,
        val speechConfirm: String? = null,
        val voiceConfirmable: Boolean? = null,
    ) : JulesEvent()
    data class Error(val message: String) : JulesEvent()
}

// Ids may arrive either as JSON numbers or as numeric strings.
private fun Any?.asLong(): Long? = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull()
    else -> null
}

/**
 * For example, data: {"type":"chunk","content":"Hi"} gives Chunk("Hi"), while a line starting
 * "event:" gives null.
 */
internal fun parseJulesSseLine(line: String): JulesEvent? {
    if (!line.startsWith("data:")) return null
    val json = line.removePrefix("data:").trim()
    // An empty payload and the [DONE] marker carry no event.
    if (json.isEmpty() || json == "[DONE]") return null
    val obj = try {
        // If the top-level JSON is not an object, the cast throws and the catch turns the line
        // into null.
        JulesJson.map.fromJson(json) as Map<String, Any?>
    } catch (e: Exception) {
        null
    } ?: return null
    // A missing or non-string type falls through to else and gives null.
    return when (obj["type"] as? String) {
        "step" -> JulesEvent.Step(
            obj["id"] as? String ?: "s?",
            (obj["label"] as? String).orEmpty().ifBlank { JulesBlockLogic.text("step_generic") },
        )
        "step_done" -> JulesEvent.StepDone(obj["id"] as? String ?: "")
        "tool_start" -> JulesEvent.ToolStart(obj["message"] as? String)
        "tool_done" -> JulesEvent.ToolDone
        "chunk" -> JulesEvent.Chunk(obj["content"] as? String ?: "")
        "start" -> JulesEvent.Start(obj["conversation_id"].asLong())
        "navigate" -> JulesNavigate.fromMap(obj)?.let { JulesEvent.Navigate(it) }
        "server_action" -> try {
            // The raw JSON is parsed a second time with its own adapter; if that fails, only this
            // event is dropped.
            JulesJson.serverAction.fromJson(json)?.let { JulesEvent.ServerAction(it) }
        } catch (e: Exception) {
            null
        }
        "direct_action" -> JulesEvent.DirectAction(
            obj["url"] as? String,
            obj["label"] as? String,
            obj["conversation_id"].asLong(),
        )
        "done" -> JulesEvent.Done(
            obj["conversation_id"].asLong(),
            obj["message_id"].asLong(),
            (obj["speech"] as? String)?.takeIf { it.isNotBlank() },
            (obj["speech_confirm"] as? String)?.takeIf { it.isNotBlank() },
            obj["voice_confirmable"] as? Boolean,
        )
        "error" -> JulesEvent.Error(obj["message"] as? String ?: "Erreur IA")
        else -> null
    }
}

data class StreamAccumulator(
    val plan: List<JulesPlanStepUi> = emptyList(),
    val activeStepId: String? = null,
    val toolMessage: String? = null,
    val assistantText: String = "",
    val navigate: JulesNavigate? = null,
    val serverAction: AiServerActionDto? = null,
    val directAction: AiOpenLinkDto? = null,
    val done: Boolean = false,
    val errorMessage: String? = null,
    val conversationId: Long? = null,
    val messageId: Long? = null,
)
