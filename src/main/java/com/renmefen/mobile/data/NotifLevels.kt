package com.renmefen.mobile.data

/**
 * Normalisation de la réponse serveur → modèle typé. On la fusionne sur les `DEFAULTS`
 * pour garantir les 4 niveaux dans un ordre stable, et on borne chaque valeur.
 */
object NotifLevels {

    /** Défauts sûrs des 4 niveaux. */
    val DEFAULTS: Map<String, NotifLevel> = mapOf(
        NotifLevelKey.CRITICAL to NotifLevel(
            key = "critical", rank = 4, label = "Critique", color = "#7C3AED",
            behavior = LevelBehavior(
                animation = "blink", haloRings = 2, bubble = "sticky", bubbleSeconds = 0,
                sound = true, push = true, os = true, reminderMinutes = 0),
        ),
        NotifLevelKey.IMPORTANT to NotifLevel(
            key = "important", rank = 3, label = "Important", color = "#F59E0B",
            behavior = LevelBehavior(
                animation = "pulse", haloRings = 1, bubble = "timed", bubbleSeconds = 15,
                sound = false, push = true, os = true, reminderMinutes = 0),
        ),
        NotifLevelKey.NORMAL to NotifLevel(
            key = "normal", rank = 2, label = "Normal", color = "#3B82F6",
            behavior = LevelBehavior(
                animation = "halo", haloRings = 1, bubble = "timed", bubbleSeconds = 6,
                sound = false, push = false, os = false, reminderMinutes = 0),
        ),
        NotifLevelKey.DISCREET to NotifLevel(
            key = "discreet", rank = 1, label = "Discret", color = "#9CA3AF",
            behavior = LevelBehavior(
                animation = "none", haloRings = 0, bubble = "off", bubbleSeconds = 0,
                sound = false, push = false, os = false, reminderMinutes = 0),
        ),
    )

    /**
     * Anchored: exactly six hex digits after '#', so short forms like #fff are rejected.
     */
    private val hex = Regex("^#[0-9a-fA-F]{6}$")

    /** Ensemble complet des défauts. */
    fun defaults(): NotifLevelSet = NotifLevelSet(DEFAULTS)

    /** Couleur hex `#rrggbb` valide, sinon null. */
    fun validHex(raw: String?): String? =
        raw?.trim()?.takeIf { it.matches(hex) }

    /**
     * Server values are trimmed and lowercased before lookup, so entries must stay lowercase.
     */
    val ANIMATIONS = setOf("none", "halo", "pulse", "blink")
    val BUBBLES = setOf("off", "timed", "sticky")

    /**
     * Fusionne la réponse serveur sur les défauts (garantit 4 niveaux complets + ordre stable).
     * Valide chaque champ ; les clés inconnues sont ignorées.
     */
    fun merge(resp: NotifLevelsResponse?): NotifLevelSet {
        if (resp == null) return defaults()
        // Starting from DEFAULTS keeps all four keys, which NotifLevelSet.of relies on for its
        // normal fallback.
        val out = DEFAULTS.toMutableMap()
        for (dto in resp.levels ?: emptyList()) {
            val key = dto.key?.trim()?.lowercase()
            // isKnown rejects null, so the !! below cannot throw. A repeated key overwrites the
            // earlier entry.
            if (!NotifLevelKey.isKnown(key)) continue
            val knownKey = key!!
            val base = DEFAULTS.getValue(knownKey)
            val dtoBehavior = dto.behavior
            // Missing or invalid fields fall back to this key's default; haloRings 5 becomes 3, -1
            // becomes 0.
            val behavior = LevelBehavior(
                animation = (dtoBehavior?.animation?.trim()?.lowercase()?.takeIf { it in ANIMATIONS })
                    ?: base.behavior.animation,
                haloRings = (dtoBehavior?.haloRings ?: base.behavior.haloRings).coerceIn(0, 3),
                bubble = (dtoBehavior?.bubble?.trim()?.lowercase()?.takeIf { it in BUBBLES })
                    ?: base.behavior.bubble,
                bubbleSeconds = (dtoBehavior?.bubbleSeconds ?: base.behavior.bubbleSeconds).coerceAtLeast(0),
                sound = dtoBehavior?.sound ?: base.behavior.sound,
                push = dtoBehavior?.push ?: base.behavior.push,
                os = dtoBehavior?.os ?: base.behavior.os,
                reminderMinutes = (dtoBehavior?.reminderMinutes ?: base.behavior.reminderMinutes).coerceAtLeast(0),
            )
            // Rank is taken as sent, without bounds; a blank label or non-#rrggbb color keeps the
            // default.
            out[knownKey] = NotifLevel(
                key = knownKey,
                rank = dto.rank ?: base.rank,
                label = dto.label?.trim()?.takeIf { it.isNotEmpty() } ?: base.label,
                color = dto.color?.trim()?.takeIf { it.matches(hex) } ?: base.color,
                behavior = behavior,
            )
        }
        // Flags are true only when sent as true; an absent quiet block means both false.
        val q = resp.quiet
        val quiet = NotifQuiet(
            active = q?.active == true,
            muted = q?.muted == true,
            from = q?.from,
            to = q?.to,
        )
        return NotifLevelSet(out, quiet)
    }

    /**
     * Niveau le plus élevé réellement en unread (priorité critique → important → normal →
     * discreet), à partir du détail par niveau serveur. Repli sur la déclaration serveur.
     */
    fun maxUnreadLevel(byLevel: Map<String, Int>?, serverMax: String?, total: Int?): String? {
        // Counts for keys outside ORDER are ignored, so positive counts only under unknown keys
        // yield null.
        if (byLevel != null && byLevel.any { it.value > 0 }) {
            return NotifLevelKey.ORDER.firstOrNull { (byLevel[it] ?: 0) > 0 }
        }
        // A non-empty breakdown with no positive count means nothing unread; serverMax is not
        // consulted.
        if (byLevel != null && byLevel.isNotEmpty()) return null
        // A null total does not stop the fallback to serverMax.
        if (total != null && total <= 0) return null
        return serverMax?.trim()?.lowercase()?.takeIf { NotifLevelKey.isKnown(it) }
    }

    /** Le niveau le plus sévère parmi un ensemble de clés (badge de groupe). */
    fun mostSevere(keys: Collection<String>): String? =
        keys.filter { NotifLevelKey.isKnown(it) }.maxByOrNull { NotifLevelKey.severity(it) }

    /**
     * true si le texte sombre est plus contrasté que le blanc sur ce fond.
     * Calcul WCAG sur la luminance relative.
     */
    fun prefersDarkText(hex: String): Boolean {
        // Unparseable input gives false, meaning white text.
        val rgb = hex.trim().removePrefix("#").toLongOrNull(16) ?: return false
        fun channel(shift: Int): Double {
            val c = ((rgb shr shift) and 0xFF).toDouble() / 255.0
            return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
        }
        val luminance = 0.2126 * channel(16) + 0.7152 * channel(8) + 0.0722 * channel(0)
        // WCAG ratio against white: 1.05 / (L + 0.05); #FFFFFF gives 1.
        val contrastWhite = 1.05 / (luminance + 0.05)
        // Luminance du texte sombre + 0.05
        val contrastDark = (luminance + 0.05) / 0.059000000000000004
        return contrastDark > contrastWhite
    }
}
