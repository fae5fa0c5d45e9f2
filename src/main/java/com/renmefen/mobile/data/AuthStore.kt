package com.renmefen.mobile.data

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.renmefen.mobile.ui.theme.parseHexColor
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renmefen.mobile.BuildConfig
import com.renmefen.mobile.ui.customers.CustomerFormSchemaStore
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.ged.GedImageCache
import com.renmefen.mobile.ui.messaging.ConversationCache
import com.renmefen.mobile.ui.shell.KrmNotifCounts
import com.renmefen.mobile.ui.shell.KrmNotifPage
import com.renmefen.mobile.ui.shell.KrmNotification
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * There is no default, so reading it outside a provider throws IllegalStateException.
 */
val LocalAuthStore: ProvidableCompositionLocal<AuthStore> = staticCompositionLocalOf<AuthStore> { error("AuthStore non fourni") }

/** Couleur lue depuis [hex], ou [fallback] si elle n'est pas interprétable. */
fun colorOr(hex: String?, fallback: Color): Color = parseHexColor(hex) ?: fallback

class AuthStore(val repo: AuthRepository) : ViewModel() {

    enum class Screen { Boot, Code, Login, Home }

    var screen by mutableStateOf(Screen.Boot)
        internal set
    var errorMessage: String? by mutableStateOf(null)
    var busy by mutableStateOf(false)
        private set

    var session by mutableStateOf(repo.session)
        internal set
    var userLabel by mutableStateOf("")
        internal set

    /** Comptes enregistrés pour le sélecteur de compte. */
    var accounts by mutableStateOf(repo.savedSessions())
        private set

    var modules by mutableStateOf<List<ModuleDto>>(emptyList())
        internal set
    /** Mode de calcul des modules entitlés transmis par le serveur (null si non fourni). */
    var modulesMode: String? by mutableStateOf(null)
        private set
    var permissions by mutableStateOf<List<String>>(emptyList())
        internal set
    var userId: Long? by mutableStateOf(null)
        private set

    var unreadMessages by mutableStateOf(0)
        private set
    var unreadNotifications by mutableStateOf(0)
        private set
    /** Centre de notifications : niveaux serveur, bulles, rappels et réglages. */
    val notif = NotifCenter()

    init {
        notif.applyLevels(NotifRegistry.levels)
        notif.bindServer(NotifPrefs.serverKey(repo.session))
        // Un push reçu relance immédiatement le tour des compteurs.
        LocalNotifier.pushListener = {
            viewModelScope.launch { refreshCountersNow() }
        }
    }

    var unreadAnnouncements by mutableStateOf(0)
        private set
    var settings by mutableStateOf<ConfigSettings?>(null)
        private set

    /** Compteurs non lus par canal de la messagerie. */
    var unreadAffaires by mutableStateOf(0)
        private set
    var unreadGeneral by mutableStateOf(0)
        private set
    var unreadProjects by mutableStateOf(0)
        private set

    /**
     * Filtre de canal à appliquer à la prochaine ouverture de la messagerie. Porté par le store
     * pour survivre à une rotation d'écran.
     */
    var pendingMessagingFilter by mutableStateOf<String?>(null)

    var home by mutableStateOf<HomeSummary?>(null)
        internal set
    var homeLoading by mutableStateOf(false)
        private set
    var day by mutableStateOf<DaySummary?>(null)
        internal set
    var dayLoading by mutableStateOf(false)
        private set

    /** Total de l'inbox « À valider » (décisions en attente). */
    var todoTotal by mutableStateOf(0)
    /** Route en attente d'affichage du shell (deep link ou action au démarrage). */
    var pendingRoute by mutableStateOf<String?>(null)

    /** Couleur primaire du tenant, exposée par la config ; défaut = couleur du thème. */
    var primaryColor by mutableStateOf(KrmTheme.defaultPrimary)
        private set

    var updateRequired by mutableStateOf(false)
        private set

    var configLoaded by mutableStateOf(false)
        internal set
    /** Géolocalisation : réglages du serveur, appliqués à la config. */
    var tracking by mutableStateOf(TrackingSettings.disabled)
        private set

    /** Layout personnalisable : onglets, cartes d'accueil, canaux et raccourcis, depuis la config. */
    var layout by mutableStateOf<AppLayout?>(null)
        private set

    /** Registre des modules du serveur + tenant courant. */
    var moduleRegistry by mutableStateOf<ServerModuleRegistry?>(null)
        private set
    var currentTenant by mutableStateOf<TenantDto?>(null)
        private set
    var tenants by mutableStateOf<List<TenantDto>>(emptyList())
        private set
    var runtime by mutableStateOf(RuntimeDto())
        private set

    /** Capacités runtime annoncées par la config. */
    var api by mutableStateOf<ApiInfoDto?>(null)
        private set

    /** Date de la config lue du disque (hors-ligne) — null si la dernière est fraîche. */
    var configFromDisk by mutableStateOf<Long?>(null)
        private set

    /**
     * Mémoire du dernier chargement des niveaux : identité (id|tenantUuid) et instant,
     * pour éviter un appel réseau à chaque tour tout en rechargeant au changement de session.
     */
    private var levelsKey: String? = null
    private var levelsAt: Long = 0
    /** Dernier `permissions_epoch` observé — un changement vide les caches de permissions. */
    private val permissionsEpoch = PermissionsEpochWatch()

    /** Source des compteurs de messages, telle que renvoyée par `/notifications/counts`. */
    private var messagesFromCounts: Int? = null
    private var countsCarryMessages: Boolean? = null

    /** Derniers compteurs annoncés, par identité (id|tenantUuid), pour détecter les nouveautés. */
    private var seenKey: String? = null
    private var seenMessages: Int? = null
    private var seenTodo: Int? = null
    private var seenNotifUnread: Int? = null
    /** Plus grand notification.id déjà vu. */
    private var seenNotifMax: Long? = null
    private val newsMutex = Mutex()
    private var newsJob: Job? = null

    /** Notifications en attente de bulle : vues en arrière-plan sans notification OS,
     *  elles sont proposées au prochain retour au premier plan. */
    private val deferredBubbleIds = LinkedHashSet<Long>()

    override fun onCleared() {
        LocalNotifier.pushListener = null
        super.onCleared()
    }

    fun updateUnreadAnnouncements(n: Int) {
        unreadAnnouncements = n.coerceAtLeast(0)
    }

    private fun clearMemoryCaches() {
        ApiReadCache.clear()
        ConversationCache.clear()
        GedImageCache.clear()
        KrmEnums.clear()
        OfflineReadCache.clearAll()
    }

    /** Efface la mémoire puis le disque. */
    internal suspend fun purgeLocalData() {
        clearMemoryCaches()
        repo.clearDiskCaches()
    }

    /**
     * Changement de société sur la même session : vide les caches, réécrit la session active sur
     * la société cible, réinitialise les données propres au tenant puis recharge la config.
     */
    fun switchTenant(target: TenantDto) {
        val uuid = target.uuid ?: return
        if (uuid == session?.tenantUuid) return
        LocationTracker.configure(TrackingSettings.disabled, null)
        clearMemoryCaches()
        viewModelScope.launch { repo.clearDiskCaches() }
        repo.updateActiveInfo(tenantName = target.name, tenantUuid = uuid)
        session = repo.session
        refreshAccounts()
        modules = emptyList()
        permissions = emptyList()
        layout = null
        moduleRegistry = null
        home = null
        day = null
        pendingMessagingFilter = null
        unreadMessages = 0
        unreadNotifications = 0
        unreadAffaires = 0
        unreadGeneral = 0
        unreadProjects = 0
        todoTotal = 0
        unreadAnnouncements = 0
        settings = null
        notif.reset()
        resetCountsSource()
        KrmEnums.clear()
        configLoaded = false
        errorMessage = null
        loadConfig()
    }

    /** Permission métier ? `*` couvre tout, `module.*` couvre `module.xxx`. */
    fun can(permission: String): Boolean {
        if (permissions.contains("*")) return true
        if (permissions.contains(permission)) return true
        val root = permission.split(".")
        if (root.size > 1 && permissions.contains("${root[0]}.*")) return true
        return false
    }

    fun hasModule(code: String): Boolean =
        KrmModuleContract.has(code, modules.map { it.code }, modulesMode, moduleRegistry)

    /**
     * Canaux de messagerie actifs = `general` + les canaux poussés par le serveur dans le layout.
     * Sans layout, repli sur les canaux par défaut, `affaires` seulement si le module est présent.
     */
    val activeMessageCategories: List<String>
        get() {
            val fromServer = layout?.messageCategories
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
            val cats = fromServer ?: MESSAGE_CATEGORIES_DEFAULT
                .filterNot { it == "affaires" && !hasModule("affaires") }
            return (listOf("general") + cats).distinct()
        }

    fun isMessageCategoryActive(id: String): Boolean = id in activeMessageCategories

    /** Recalcule le total messagerie depuis les canaux actifs seulement. */
    private fun recomputeUnreadMessages() {
        var n = unreadGeneral
        if (isMessageCategoryActive("affaires")) n += unreadAffaires
        if (isMessageCategoryActive("projects")) n += unreadProjects
        unreadMessages = n
    }

    // ───────── Session / navigation ─────────

    /** Session active, ou ApiException UNAUTHENTICATED si absente. */
    fun requireSession(): SessionStore.Session =
        session ?: throw ApiException("UNAUTHENTICATED", "Session expirée")

    fun restore() {
        viewModelScope.launch {
            when (val r = repo.restore()) {
                is AuthResult.Ok -> {
                    userLabel = r.value?.email ?: repo.session?.email ?: ""
                    session = repo.session
                    screen = Screen.Home
                }
                is AuthResult.Err -> {
                    session = repo.session
                    // Une instance refusée comme non sécurisée affiche sa raison sur l'écran suivant.
                    if (r.code == "INSECURE_INSTANCE") errorMessage = r.message
                    screen = if (repo.session == null) Screen.Code else Screen.Login
                }
            }
        }
    }

    fun resolve(code: String) {
        viewModelScope.launch {
            busy = true; errorMessage = null
            when (val r = repo.resolve(code)) {
                is AuthResult.Ok -> { session = repo.session; screen = Screen.Login }
                is AuthResult.Err -> errorMessage = r.message
            }
            busy = false
        }
    }

    fun useDevServer(address: String) {
        if (!BuildConfig.DEBUG) return
        errorMessage = null
        when (val r = repo.useDevServer(address)) {
            is AuthResult.Ok -> { session = repo.session; screen = Screen.Login }
            is AuthResult.Err -> errorMessage = r.message
        }
    }

    fun login(email: String, password: String) {
        viewModelScope.launch {
            busy = true; errorMessage = null
            when (val r = repo.login(email, password)) {
                is AuthResult.Ok -> {
                    session = repo.session
                    userLabel = r.value?.email ?: email
                    refreshAccounts()
                    configLoaded = false
                    screen = Screen.Home
                }
                is AuthResult.Err -> errorMessage = r.message
            }
            busy = false
        }
    }

    fun loadConfig() {
        viewModelScope.launch {
            when (val r = repo.config()) {
                is AuthResult.Ok -> {
                    val cfg = r.value
                    // Version minimale exigée par le serveur.
                    val min = cfg.minAppVersion?.get("android")
                    if (isVersionOutdated("0.4.4", min)) { updateRequired = true; return@launch }
                    // Config fraîche : levée du mode disque et sauvegarde pour le hors-ligne.
                    configFromDisk = null
                    errorMessage = null
                    repo.session?.let { s -> OfflineReadCache.saveConfig(s, cfg) }
                    applyConfig(cfg)
                }
                is AuthResult.Err -> when {
                    r.code == "UNAUTHENTICATED" -> onUnauthenticated()
                    r.code == "APP_UPDATE_REQUIRED" -> updateRequired = true
                    // La config sauvée ne sert que pour les erreurs qui le permettent, et jamais par-dessus une config déjà chargée.
                    !OfflineConfigCore.useSaved(r.code) || configLoaded -> errorMessage = r.message
                    // Hors-ligne : affiche la dernière config connue. Lecture hors du thread principal.
                    else -> {
                        val s = repo.session
                        val saved = if (s == null) null
                            else withContext(Dispatchers.IO) {
                                OfflineReadCache.savedConfig(s)
                            }
                        // La version minimale de la config sauvée s'applique aussi.
                        if (saved != null && !isVersionOutdated("0.4.4", saved.first.minAppVersion?.get("android"))) {
                            configFromDisk = saved.second
                            applyConfig(saved.first, fromDisk = true)
                        } else {
                            errorMessage = r.message
                        }
                    }
                }
            }
        }
    }

    /**
     * Projette une config en état d'UI. `fromDisk` = config lue du disque : rien de ce qui
     * suppose le réseau (niveaux, tâches de session, accueil) n'est lancé.
     */
    private fun applyConfig(cfg: ConfigData, fromDisk: Boolean = false) {
        modules = cfg.modules ?: emptyList()
        modulesMode = cfg.modulesMode
        permissions = cfg.permissions ?: emptyList()
        permissionsEpoch.observe(cfg.permissionsEpoch)
        userId = cfg.user?.id
        // Compteurs livrés par la config (0 si absents) ; `/home` les recharge ensuite.
        unreadMessages = cfg.unread?.messages ?: 0
        unreadNotifications = cfg.unread?.notifications ?: 0
        cfg.unread?.messagesAffaires?.let { unreadAffaires = it }
        unreadAnnouncements = maxOf(cfg.unread?.announcements ?: 0, 0)
        settings = cfg.settings
        // Couleur du tenant si valide, sinon garde la valeur courante.
        parseHexColor(cfg.tenant?.primaryColor)
            ?.let { primaryColor = it }
        tracking = cfg.tracking ?: TrackingSettings.disabled
        LocationTracker.configure(tracking, session)
        moduleRegistry = cfg.moduleRegistry
        layout = cfg.layout
        currentTenant = cfg.tenant
        tenants = cfg.tenants ?: emptyList()
        runtime = cfg.runtime ?: RuntimeDto()
        // Réglages runtime des caches et de la réduction photo.
        ApiReadCache.freshMs = runtime.cacheFreshMs
        OfflineReadCache.configure(runtime)
        PhotoReducer.configure(runtime)
        api = cfg.api
        // Nom affiché (repli e-mail) et tenant enregistrés sur la session active.
        val nom = listOfNotNull(cfg.user?.firstName, cfg.user?.lastName)
            .joinToString(" ").trim()
            .ifBlank { cfg.user?.email }
        repo.updateActiveInfo(userLabel = nom, tenantName = cfg.tenant?.name)
        session = repo.session
        refreshAccounts()
        if (userLabel.isBlank()) userLabel = nom ?: session?.email ?: ""
        configLoaded = true
        if (fromDisk) return
        notif.bindServer(NotifPrefs.serverKey(session))
        viewModelScope.launch { refreshLevels() }
        session?.let { s -> viewModelScope.launch { prefetchForSession(s) } }
        refreshHome()
    }

    suspend fun refreshHomeNow() {
        val s = session ?: return
        if (homeLoading) return
        homeLoading = true
        try {
            val h: HomeSummary = ApiClient.call(s, HomeSummary::class.java, "GET", "api/v1/mobile/home", emptyMap(), null)
            home = h
            h.unread?.let {
                unreadGeneral = it.general ?: 0
                unreadProjects = it.projects ?: 0
                unreadAffaires = it.affaires ?: 0
                recomputeUnreadMessages()
                it.notifications?.let { n -> unreadNotifications = n }
            }
        } catch (e: Exception) {
            if (e is ApiException && e.isUnauthenticated) onUnauthenticated()
        }
        homeLoading = false
        if (isHomeCardEnabled("my_day")) refreshDayNow()
        refreshCountersNow()
    }

    /** Réinitialise la mémoire de la source de compteurs. Appeler sur changement de compte/tenant. */
    internal fun resetCountsSource() {
        messagesFromCounts = null
        countsCarryMessages = null
        permissionsEpoch.reset()
    }

    /** Un nouveau `permissions_epoch` vide les caches dépendant des permissions et recharge la config. */
    private fun onPermissionsEpoch(value: String?) {
        if (!permissionsEpoch.observe(value)) return
        ApiReadCache.clear()
        ServerFormSchemaStore.clear()
        CustomerFormSchemaStore.clear()
        loadConfig()
    }

    /**
     * Compteurs : `/notifications/counts` d'abord, puis `/todo` si le badge n'y figurait pas.
     * `background` saute le chargement des énumérations.
     */
    suspend fun refreshCountersNow(background: Boolean = false) {
        val s = session ?: return
        var todoResolu = false
        try {
            val c: KrmNotifCounts =
                ApiClient.call(s, KrmNotifCounts::class.java, "GET", "api/v1/mobile/notifications/counts", emptyMap(), null)
            c.total?.let { unreadNotifications = it }
            applyCounts(c)
            onPermissionsEpoch(c.permissionsEpoch)
            c.todoBadge?.let { todoTotal = it; todoResolu = true }
            countsCarryMessages = c.hasMessages
            messagesFromCounts = c.messagesUnread
        } catch (e: Exception) {
            if (e is ApiException && e.isUnauthenticated) {
                onUnauthenticated()
                return
            }
        }
        if (!todoResolu) {
            try {
                val t: TodoTotalDto = ApiClient.call(s, TodoTotalDto::class.java, "GET", "api/v1/mobile/todo", emptyMap(), null)
                todoTotal = t.badgeTotal
            } catch (_: Exception) {}
        }
        if (!background) KrmEnums.ensure(s)
        checkNews(s)
    }

    /** Tour d'arrière-plan : compteurs seuls s'ils portent les messages, sinon accueil complet. */
    private suspend fun refreshBackgroundNow() {
        if (countsCarryMessages == true) refreshCountersNow(background = true) else refreshHomeNow()
    }

    /** Niveaux serveur du centre de notifications, mémorisés par identité pendant LEVELS_TTL_MS. */
    suspend fun refreshLevels(force: Boolean = false) {
        val s = session ?: return
        val key = "${s.id}|${s.tenantUuid ?: ""}"
        val now = System.currentTimeMillis()
        if (!force && key == levelsKey && now - levelsAt < LEVELS_TTL_MS) return
        // Autre identité : repart des niveaux par défaut le temps du chargement.
        if (levelsKey != null && key != levelsKey) notif.applyLevels(NotifLevels.defaults())
        levelsKey = key
        levelsAt = now
        try {
            val r: NotifLevelsResponse =
                ApiClient.call(s, NotifLevelsResponse::class.java, "GET", "api/v1/mobile/notifications/levels", emptyMap(), null)
            notif.applyLevels(NotifLevels.merge(r))
            NotifPrefs.saveLevels(r)
        } catch (e: Exception) {
            if (e is ApiException && e.isUnauthenticated) onUnauthenticated()
        }
    }

    private fun applyCounts(c: KrmNotifCounts) {
        notif.applyCounts(c.total, c.byLevel?.toMap(), c.maxLevel)
    }

    fun applyNotifCounts(c: KrmNotifCounts?) {
        if (c == null) return
        c.total?.let { unreadNotifications = it }
        applyCounts(c)
    }

    suspend fun markNotificationsRead(ids: List<Long>) {
        val s = session ?: return
        if (ids.isEmpty()) return
        try {
            ApiClient.callVoid(s, "POST", "api/v1/mobile/notifications/read", mapOf("ids" to ids))
        } catch (e: Exception) {
            if (e is ApiException && e.isUnauthenticated) onUnauthenticated()
            return
        }
        refreshCountersNow()
    }

    fun markNotificationsReadAsync(ids: List<Long>) {
        viewModelScope.launch { markNotificationsRead(ids) }
    }

    /**
     * Boucle de surveillance : attend le délai de sondage ou un changement de premier plan.
     * Au premier plan : niveaux puis compteurs ; en arrière-plan : tour réduit. Un retour au
     * premier plan moins de RESUME_MIN_GAP_MS après le dernier tour est ignoré.
     */
    fun startNewsWatch() {
        if (newsJob?.isActive == true) return
        newsJob = viewModelScope.launch {
            var lastTick = System.currentTimeMillis()
            while (true) {
                val fg = LocalNotifier.foreground
                val wait = newsWatchDelayMs(fg)
                val switched = if (wait == null) {
                    LocalNotifier.foregroundFlow.first { it != fg }
                    true
                } else {
                    withTimeoutOrNull(wait) { LocalNotifier.foregroundFlow.first { it != fg } } != null
                }
                val nowFg = LocalNotifier.foreground
                if (switched && (!nowFg || System.currentTimeMillis() - lastTick < RESUME_MIN_GAP_MS) ||
                    session == null || !configLoaded
                ) continue
                lastTick = System.currentTimeMillis()
                if (nowFg) {
                    runCatching { refreshLevels() }
                    runCatching { refreshCountersNow() }
                } else {
                    runCatching { refreshBackgroundNow() }
                }
            }
        }
    }

    /** Délai de sondage ; null = pas de sondage (arrière-plan sans notifications OS). */
    private fun newsWatchDelayMs(foreground: Boolean): Long? {
        if (foreground) return runtime.pollingCountsMs
        if (notif.prefs.os && LocalNotifier.canPostOs()) {
            return maxOf(runtime.pollingCountsMs, BACKGROUND_POLL_MIN_MS)
        }
        return null
    }

    /** Détecte les nouveautés (messages, à valider, notifications) et les annonce ; rappels au premier plan. */
    private suspend fun checkNews(s: SessionStore.Session) = newsMutex.withLock {
        val key = "${s.id}|${s.tenantUuid ?: ""}"
        if (key != seenKey) {
            seenKey = key
            seenMessages = null
            seenTodo = null
            seenNotifUnread = null
            seenNotifMax = null
            deferredBubbleIds.clear()
            notif.clearBubbles()
        }
        notif.bindServer(NotifPrefs.serverKey(s))
        val fg = LocalNotifier.foreground
        val background = !fg
        val os = notif.prefs.os

        val messages = messagesFromCounts ?: unreadMessages
        val prevMessages = seenMessages
        seenMessages = messages
        if (background && os && prevMessages != null && messages > prevMessages) {
            LocalNotifier.post("messages", "Nouveaux messages", "$messages", "krm://messaging")
        }

        val todo = todoTotal
        val prevTodo = seenTodo
        seenTodo = todo
        if (background && os && prevTodo != null && todo > prevTodo) {
            LocalNotifier.post(
                "todo", "À valider",
                "$todo décision(s) en attente : présences, semaines, congés, frais…",
                ""
            )
        }

        val prevNotif = seenNotifUnread
        seenNotifUnread = unreadNotifications
        var page: KrmNotifPage? = null
        val mustFetch = prevNotif == null || unreadNotifications > prevNotif || seenNotifMax == null ||
            (fg && deferredBubbleIds.isNotEmpty())
        if (mustFetch) {
            try {
                val p: KrmNotifPage =
                    ApiClient.call(s, KrmNotifPage::class.java, "GET", "api/v1/mobile/notifications", emptyMap(), null)
                page = p
                val max = seenNotifMax
                if (max != null) {
                    val retry = if (fg) deferredBubbleIds.toSet() else emptySet()
                    val fresh = p.items
                        .filter { (it.id > max || it.id in retry) && it.isRead != true }
                        .sortedByDescending { it.id }
                    if (fg) deferredBubbleIds.clear()
                    announce(s, fresh, fg)
                }
                val newest = p.items.maxOfOrNull { it.id }
                if (newest != null) {
                    seenNotifMax = maxOf(max ?: 0L, newest)
                } else if (seenNotifMax == null) {
                    seenNotifMax = 0L
                }
            } catch (_: Exception) {}
        }

        if (!fg) return@withLock
        val now = System.currentTimeMillis()
        val due = notif.remindersDue(now, true)
        if (due.isEmpty()) return@withLock
        val items = page?.items ?: runCatching {
            ApiClient.call<KrmNotifPage>(s, KrmNotifPage::class.java, "GET", "api/v1/mobile/notifications", emptyMap(), null).items
        }.getOrDefault(emptyList())

        val levels = notif.levels
        for (levelKey in due) {
            val level = levels.of(levelKey)
            val plan = NotifDecisions.bubblePlan(level, notif.prefs, levels.quiet, true) ?: continue
            val pending = items.filter { it.isRead != true && levels.of(it.level).key == levelKey }
            val count = (notif.byLevel[levelKey] ?: 0).coerceAtLeast(pending.size)
            if (count > 0) {
                val newest = pending.maxByOrNull { it.id }
                notif.push(
                    NotifBubble(
                        "reminder-$levelKey",
                        pending.map { it.id },
                        levelKey,
                        level.color,
                        "${level.label} : $count notification${if (count > 1) "" else ""}${if (count > 1) "" else ""}",
                        newest?.title?.ifBlank { null },
                        "krm://notifications",
                        plan.sticky,
                        plan.seconds,
                        now,
                        grouped = true,
                    )
                )
            }
        }
    }

    /** Cible d'une notification : URL absolue telle quelle, sinon relative à la base du serveur. */
    private fun targetOf(n: KrmNotification, base: String): String? {
        val raw = n.effectiveTarget ?: return null
        return if ("://" in raw) raw else base + "/" + raw.trimStart(*charArrayOf())
    }

    /**
     * Annonce les nouvelles notifications : bulles au premier plan (au plus MAX_NEW_BUBBLES),
     * notifications OS en arrière-plan (au plus MAX_OS_POSTS) sauf si le push les livre déjà ;
     * les autres attendent le retour au premier plan.
     */
    private fun announce(s: SessionStore.Session, fresh: List<KrmNotification>, foreground: Boolean) {
        if (fresh.isEmpty()) return
        val levels = notif.levels
        val prefs = notif.prefs
        val base = Emulator.rewrite(s.baseUrl).trimEnd(*charArrayOf())
        val now = System.currentTimeMillis()
        if (foreground) {
            notif.noteArrival()
            for (n in fresh.take(MAX_NEW_BUBBLES)) {
                val level = levels.of(n.level)
                val plan = NotifDecisions.bubblePlan(level, prefs, levels.quiet, true) ?: continue
                val color = NotifLevels.validHex(n.levelColor) ?: level.color
                notif.push(
                    NotifBubble(
                        "${n.id}",
                        listOf(n.id),
                        level.key,
                        color,
                        n.title?.ifBlank { null } ?: "Notification KRM",
                        n.body?.ifBlank { null },
                        targetOf(n, base),
                        plan.sticky,
                        plan.seconds,
                        now,
                    )
                )
            }
        } else {
            var posted = 0
            val pushActive = KrmPush.isActiveFor(s)
            for (n in fresh) {
                val level = levels.of(n.level)
                if (pushActive && level.behavior.push) continue
                if (posted < MAX_OS_POSTS && NotifDecisions.shouldPostOs(level, prefs, false)) {
                    posted++
                    LocalNotifier.post(
                        "notif-${n.id}",
                        n.title?.ifBlank { null } ?: "Notification KRM",
                        n.body,
                        targetOf(n, base) ?: "krm://notifications",
                        level,
                        NotifDecisions.soundEnabled(level, prefs),
                    )
                    continue
                }
                deferredBubbleIds.add(n.id)
            }
        }
    }

    fun refreshHome() {
        viewModelScope.launch { refreshHomeNow() }
    }

    /** Carte d'accueil active ? Sans liste de cartes dans le layout, toutes le sont. */
    fun isHomeCardEnabled(id: String): Boolean {
        val cards = layout?.homeCards
            ?.map { it.id.trim() }
            ?.filter { it.isNotEmpty() }
            ?: return true
        return id in cards
    }

    suspend fun refreshDayNow() {
        val s = session ?: return
        if (dayLoading) return
        dayLoading = true
        try {
            day = ApiClient.call<DaySummary>(s, DaySummary::class.java, "GET", "api/v1/mobile/day", emptyMap(), null)
        } catch (e: Exception) {
            if (e is ApiException && e.isUnauthenticated) onUnauthenticated()
        }
        dayLoading = false
    }

    fun refreshDay() {
        viewModelScope.launch { refreshDayNow() }
    }

    suspend fun savePreferences(
        tabs: List<String>? = null,
        homeCards: List<HomeCardEntry>? = null,
        messageCategories: List<String>? = null,
        shortcuts: List<ShortcutRef>? = null,
        apply: Boolean = true,
    ): AppLayout {
        val s = requireSession()
        val l: AppLayout = ApiClient.call(
            s, AppLayout::class.java, "PUT", "api/v1/mobile/preferences", emptyMap(),
            PreferencesBody(tabs, homeCards, messageCategories, shortcuts)
        )
        if (apply) applyLayout(l)
        return l
    }

    val shortcuts: List<AppShortcut>
        get() = layout?.shortcuts ?: emptyList()

    fun isPinned(type: String, ref: String): Boolean =
        shortcuts.any { it.type == type && it.ref == ref }

    /** Épingle ou désépingle un raccourci ; renvoie l'état épinglé résultant. */
    suspend fun toggleShortcut(type: String, ref: String): Boolean {
        val s = requireSession()
        val l: AppLayout = ApiClient.call(
            s, AppLayout::class.java, "POST", "api/v1/mobile/preferences/shortcuts", emptyMap(),
            ShortcutRef(type, ref)
        )
        applyLayout(l)
        return l.pinned ?: (l.shortcuts ?: emptyList()).any { it.type == type && it.ref == ref }
    }

    fun applyLayout(l: AppLayout) {
        layout = l
        recomputeUnreadMessages()
    }

    suspend fun resetPreferences(): AppLayout {
        val s = requireSession()
        val l: AppLayout = ApiClient.call(s, AppLayout::class.java, "DELETE", "api/v1/mobile/preferences", emptyMap(), null)
        applyLayout(l)
        return l
    }

    /** Met à jour les compteurs fournis ; un changement `affaires` seul se répercute sur le total messages. */
    /** Supplier names last used on a buying invoice, most recent first. */
    var recentSuppliers by mutableStateOf<List<String>>(emptyList())

    fun addRecentSupplier(name: String?) {
        val n = name?.trim()?.takeIf { it.isNotEmpty() } ?: return
        recentSuppliers = (listOf(n) + recentSuppliers.filter { it != n }).take(5)
    }

    fun setUnread(messages: Int? = null, notifications: Int? = null, affaires: Int? = null) {
        messages?.let { unreadMessages = it }
        notifications?.let { unreadNotifications = it }
        affaires?.let {
            val delta = it - unreadAffaires
            unreadAffaires = it
            if (messages == null && delta != 0 && isMessageCategoryActive("affaires")) {
                unreadMessages = (unreadMessages + delta).coerceAtLeast(0)
            }
        }
    }

    fun onUnauthenticated() {
        LocationTracker.configure(TrackingSettings.disabled, null)
        ApiReadCache.clear()
        KrmEnums.clear()
        OfflineReadCache.clearAll()
        if (session?.token != null) {
            viewModelScope.launch { purgeLocalData() }
        }
        repo.forgetToken()
        session = repo.session
        configLoaded = false
        home = null
        day = null
        notif.reset()
        resetCountsSource()
        screen = Screen.Login
    }

    fun errorText(e: Throwable): String {
        if (e is ApiException && e.isUnauthenticated) onUnauthenticated()
        if (e is ApiException && e.code == "APP_UPDATE_REQUIRED") updateRequired = true
        return e.message ?: "Erreur inattendue"
    }

    /** Déconnecte le compte actif et bascule sur un autre compte enregistré s'il en reste un. */
    fun logout() {
        viewModelScope.launch {
            // Arrête le suivi de position avant de quitter la session.
            LocationTracker.configure(TrackingSettings.disabled, null)
            // Désinscrit le push tant que la session est encore disponible.
            KrmPush.unregister(session)
            session?.id?.let { OfflineOutbox.purgeAccount(it) }
            val next = repo.logout()
            purgeLocalData()
            session = next
            refreshAccounts()
            modules = emptyList(); permissions = emptyList(); home = null; day = null
            notif.reset(); resetCountsSource()
            configLoaded = false; errorMessage = null
            if (next == null) {
                screen = Screen.Code
            } else {
                userLabel = next.userLabel ?: next.email ?: ""
                screen = Screen.Home
            }
        }
    }

    /** Change de code d'instance : onboarding sans toucher aux comptes enregistrés. */
    fun changeCode() = startOnboarding()

    /** Ajoute un compte : onboarding sans suppression de la session active. */
    fun addAccount() = startOnboarding()

    private fun startOnboarding() {
        LocationTracker.configure(TrackingSettings.disabled, null)
        repo.beginAddAccount()
        session = null
        errorMessage = null
        configLoaded = false
        screen = Screen.Code
    }

    /** Comptes enregistrés + identifiant actif pour le sélecteur. */
    val savedSessions: List<SessionStore.Session> get() = repo.savedSessions()
    val activeSessionId: String? get() = repo.activeId()
    /** L'onboarding n'est annulable que s'il existe déjà un compte enregistré. */
    val canCancelOnboarding: Boolean get() = repo.savedSessions().isNotEmpty()
    fun cancelOnboarding() {
        val s = repo.restoreActive() ?: return
        session = s
        userLabel = s.userLabel ?: s.email ?: ""
        errorMessage = null
        screen = Screen.Home
    }
    /**
     * Bascule vers un autre compte enregistré : vide les caches, puis efface modules, permissions
     * et données d'accueil avant le rechargement de la config.
     */
    fun switchAccount(id: String) {
        if (id == repo.activeId()) return
        val s = repo.switchTo(id) ?: return
        LocationTracker.configure(TrackingSettings.disabled, null)
        clearMemoryCaches()
        viewModelScope.launch { repo.clearDiskCaches() }
        session = s
        userLabel = s.userLabel ?: s.email ?: ""
        refreshAccounts()
        modules = emptyList(); permissions = emptyList(); home = null; day = null
        notif.reset(); resetCountsSource()
        configLoaded = false; errorMessage = null
        screen = Screen.Home
    }

    /** Supprime un compte enregistré. */
    fun removeAccount(id: String) {
        viewModelScope.launch {
            repo.removeSession(id)
            refreshAccounts()
        }
    }

    internal fun refreshAccounts() { accounts = repo.savedSessions() }

    /** Changement de société possible : plus d'une société disponible. */
    val canSwitchTenant: Boolean get() = tenants.size > 1
    /** Stockage des jetons sans Keystore. */
    val insecureStorage: Boolean get() = repo.insecureStorage

    /** Capacité annoncée par le serveur. */
    fun hasCapability(capability: String): Boolean = api?.has(capability) == true

    /** Capacité annoncée, ou capacités inconnues (serveur qui ne les publie pas). */
    fun hasCapabilityOrUnknown(capability: String): Boolean = api == null || hasCapability(capability)

    val canUseJules: Boolean
        get() = JulesAccess.allowed(::hasModule, ::can)

    companion object {
        private const val BACKGROUND_POLL_MIN_MS = 300000L
        private const val LEVELS_TTL_MS = 600000L
        private const val MAX_NEW_BUBBLES = 8
        private const val MAX_OS_POSTS = 5
        private const val RESUME_MIN_GAP_MS = 5000L

        /** Compare deux versions pointées numériquement ; un minimum absent ou vide n'exige rien. */
        fun isVersionOutdated(current: String, minimum: String?): Boolean {
            if (minimum.isNullOrBlank()) return false
            val cur = current.split(".").map { it.toIntOrNull() ?: 0 }
            val min = minimum.split(".").map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(cur.size, min.size)) {
                val c = cur.getOrElse(i) { 0 }
                val m = min.getOrElse(i) { 0 }
                if (c != m) return c < m
            }
            return false
        }
    }
}
