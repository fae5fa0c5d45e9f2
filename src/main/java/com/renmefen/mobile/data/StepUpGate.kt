package com.renmefen.mobile.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Coordonne la signature (step-up auth) pour toute l'app. L'UI observe `prompt`
// et affiche la carte de signature. Un appel reste suspendu sur un
// CompletableDeferred jusqu'à la vérification de mot de passe ou l'annulation.
// Sérialise les challenges (évite les doubles prompts) ; un challenge satisfait
// pendant qu'un autre attendait le verrou débloque aussi ce dernier.
object StepUpGate {
    // `prompt` est observé par l'UI (Compose recompose quand il change).
    var prompt: StepUpPrompt? by mutableStateOf(null)
        private set

    @Volatile private var lastSatisfiedAt: Long = 0L
    private val mutex = Mutex()

    // Attend que le step-up soit satisfait ; true si c'est le cas.
    suspend fun challenge(session: SessionStore.Session, info: StepUpInfo): Boolean {
        // Taken before waiting on the lock, so a check that succeeds meanwhile counts as newer.
        val asked = System.nanoTime()
        return mutex.withLock {
            // Une vérification réussie après la demande a déjà satisfait ce challenge.
            if (lastSatisfiedAt > asked) return@withLock true
            val deferred = CompletableDeferred<Boolean>()
            // Publishing the prompt shows the card; await holds the mutex until submit or cancel
            // completes it.
            prompt = StepUpPrompt(info, session, deferred)
            try {
                val ok = deferred.await()
                if (ok) lastSatisfiedAt = System.nanoTime()
                ok
            } finally {
                prompt = null
            }
        }
    }

    // Vérifie le mot de passe et débloque le challenge en attente.
    // Mappe la réponse d'erreur via StepUpLogic vers l'issue gérée par l'UI.
    suspend fun submit(prompt: StepUpPrompt, password: String, otp: String?): StepUpOutcome {
        if (password.isEmpty()) return StepUpOutcome.Failure("Saisissez votre mot de passe.")
        return try {
            StepUpRepository(prompt.session).verify(password, otp)
            // Reached only if verify did not throw; on error the prompt stays open for a retry.
            prompt.done.complete(true)
            StepUpOutcome.Success
        } catch (e: ApiException) {
            StepUpLogic.outcome(e)
        } catch (e: Exception) {
            StepUpOutcome.Failure(ApiErrorMessages.network(e))
        }
    }

    // Annule — le challenge en attente renvoie false.
    fun cancel(prompt: StepUpPrompt) {
        // No effect if already completed, so a late cancel cannot undo a success.
        prompt.done.complete(false)
    }
}
