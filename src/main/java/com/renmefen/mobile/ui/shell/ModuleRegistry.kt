/*
 * Declares every app module as a KrmModule, bundling its root screen with the extra navigation
 * destinations it registers, and decides per user which modules appear. Visibility runs in two
 * stages. localVisible checks required module, permission, capability and the layout's
 * available-module catalogue against AuthStore. applyServerRegistry then lets a valid server
 * registry reorder, drop, relabel and re-icon the modules that remain. tabs and more both work
 * from that visible list, and more takes the tabs result so a module lands in only one of them.
 * Most routes set a shared nav-controller holder to nav just before composing their screen and
 * reset it to null right after.
 */
package com.renmefen.mobile.ui.shell

import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warehouse
import androidx.compose.material.icons.filled.WbSunny
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.renmefen.mobile.ui.agenda.AgendaEventScreen
import com.renmefen.mobile.ui.agenda.AgendaListScreen
import com.renmefen.mobile.ui.appelsoffres.AppelOffreAiScreen
import com.renmefen.mobile.ui.appelsoffres.AppelOffreDetailScreen
import com.renmefen.mobile.ui.appelsoffres.AppelOffreTeamScreen
import com.renmefen.mobile.ui.appelsoffres.AppelsOffresListScreen
import com.renmefen.mobile.ui.communication.CampaignsScreen
import com.renmefen.mobile.ui.communication.MailDetailScreen
import com.renmefen.mobile.ui.communication.MailDraftsScreen
import com.renmefen.mobile.ui.communication.MailInboxScreen
import com.renmefen.mobile.ui.messaging.ConversationScreen
import com.renmefen.mobile.ui.messaging.ConversationsScreen
import com.renmefen.mobile.ui.communication.MailAccountsScreen
import com.renmefen.mobile.ui.customers.CustomersListScreen
import com.renmefen.mobile.ui.customers.CustomerDetailScreen
import com.renmefen.mobile.ui.accounting.AccountingScreen
import com.renmefen.mobile.ui.accounting.LedgerScreen
import com.renmefen.mobile.ui.expenses.ExpenseDetailScreen
import com.renmefen.mobile.ui.expenses.ExpensesListScreen
import com.renmefen.mobile.ui.hr.EmployeeDetailScreen
import com.renmefen.mobile.ui.hr.EmployeesListScreen
import com.renmefen.mobile.ui.hr.ExpensesReviewScreen
import com.renmefen.mobile.ui.projects.ProjectAgendaScreen
import com.renmefen.mobile.ui.projects.ProjectDetailScreen
import com.renmefen.mobile.ui.projects.ProjectTimeScreen
import com.renmefen.mobile.ui.projects.ProjectsListScreen
import com.renmefen.mobile.ui.projects.ProjectExpensesScreen
import com.renmefen.mobile.ui.projects.ProjectMaterialsScreen
import com.renmefen.mobile.ui.projects.ProjectSchedulesScreen
import com.renmefen.mobile.ui.tickets.TicketsListScreen
import com.renmefen.mobile.ui.interventions.InterventionsListScreen
import com.renmefen.mobile.ui.interventions.InterventionDetailScreen
import com.renmefen.mobile.ui.tickets.TicketDetailScreen
import com.renmefen.mobile.ui.announcements.AnnouncementDetailScreen
import com.renmefen.mobile.ui.announcements.AnnouncementsScreen
import com.renmefen.mobile.ui.hrdocs.MyDocumentsScreen
import com.renmefen.mobile.ui.leaves.MyLeavesScreen
import com.renmefen.mobile.ui.fleet.FleetListScreen
import com.renmefen.mobile.ui.fleet.VehicleDetailScreen
import com.renmefen.mobile.ui.ged.GedBrowserScreen
import com.renmefen.mobile.ui.ged.GedTrashScreen
import com.renmefen.mobile.ui.map.MapListScreen
import com.renmefen.mobile.ui.stock.StockDetailScreen
import com.renmefen.mobile.ui.stock.StockListScreen
import com.renmefen.mobile.ui.payslips.PayslipsScreen
import com.renmefen.mobile.ui.personalinfo.PersonalInfoScreen
import com.renmefen.mobile.ui.pim.PimDetailScreen
import com.renmefen.mobile.ui.pim.PimListScreen
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.KrmModuleContract
import com.renmefen.mobile.data.ServerModuleMerge
import com.renmefen.mobile.data.ServerModuleRegistry
import com.renmefen.mobile.ui.affaires.AffaireChiffrageScreen
import com.renmefen.mobile.ui.affaires.AffaireMaterialsScreen
import com.renmefen.mobile.ui.affaires.AffaireProfitabilityDetailScreen
import com.renmefen.mobile.ui.affaires.AffaireReceptionsScreen
import com.renmefen.mobile.ui.affaires.AffairesListScreen
import com.renmefen.mobile.ui.timesheets.ManagerInboxScreen
import com.renmefen.mobile.ui.timesheets.TimesheetHistoryScreen
import com.renmefen.mobile.ui.timesheets.TimesheetReviewScreen
import com.renmefen.mobile.ui.timesheets.TimesheetWeekByIdScreen
import com.renmefen.mobile.ui.timesheets.TimesheetWeekScreen
import com.renmefen.mobile.ui.documents.DocumentDetailScreen
import com.renmefen.mobile.ui.documents.DocumentPdfScreen
import com.renmefen.mobile.ui.documents.DocumentsScreen
import com.renmefen.mobile.ui.maintenance.MaintenanceContractsScreen

/**
 * Registre des modules de l'application : chaque `KrmModule` porte `id`,
 * `title`, `icon`, ses conditions de visibilité (module, permission,
 * capacités, catalogue de layout) et ses routes de navigation
 * supplémentaires. Le shell lit les modules visibles, en tire la barre
 * d'onglets et la liste « Plus », et compose le `NavHost` via ces routes.
 */
object ModuleRegistry {

    /** Capacité qui fait piloter un module par le catalogue de modules du layout. */
    const val LAYOUT_CATALOG = "layout.modules.catalog"

    /** Nombre maximal d'onglets dans la barre. */
    const val MAX_TABS = 5

    /**
     * Onglet « Ma journée » : hors catalogue de modules ([all]), il n'apparaît
     * dans la barre que s'il figure dans `layout.tabs` (résolu par [barOnlyTab]).
     */
    val DAY_TAB: KrmModule = KrmModule(
        id = "day",
        title = "Ma journée",
        icon = Icons.Filled.WbSunny,
        showInTabBar = false,
        layoutManaged = false,
        registryId = null,
        content = { DayScreen(it) },
    )

    // Encodage/décodage d'une valeur placée dans un segment de route.
    fun enc(s: String): String = Uri.encode(s)
    /**
     * Only replaces a missing argument with an empty string and returns any other value as given:
     * dec(null) is "" and dec("a b") is "a b".
     */
    fun dec(s: String?): String = s ?: ""

    /** Catalogue complet des modules, dans l'ordre d'affichage. */
    val all: List<KrmModule> = listOf(
        KrmModule("home", "Tableau de bord", Icons.Filled.Home, content = { HomeScreen(it) }),
        KrmModule(
            "messaging", "Messagerie", Icons.Filled.Forum, "messaging",
            content = { ConversationsScreen(it) },
            routes = { nav ->
                composable(
                    "messaging/conv/{uuid}",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e -> val u = e.arguments?.getString("uuid")!!; ConversationScreen(nav, u) }
            },
        ),
        KrmModule(
            "affaires", "Affaires", Icons.Filled.Construction, "affaires",
            content = { AffairesListScreen(it) },
            routes = { nav ->
                composable(
                    "affaires/{uuid}",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    // Order matters here: the shared holder is assigned before the route composes,
                    // so code reached during that composition reads this nav. The reset on the
                    // next line runs once the call returns, so the holder is null again between
                    // compositions.
                    affairNavController = nav
                    // AffaireDetailRoute receives the whole back-stack entry e rather than the
                    // uuid read above, so it does its own argument handling.
                    AffaireDetailRoute(nav, e);  affairNavController = null }
                composable(
                    "affaires/{uuid}/chiffrage",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    affairNavController = nav
                    // The same AffaireChiffrageScreen is also registered under
                    // appels_offres/{uuid}/chiffrage and documents/{uuid}/chiffrage; only this
                    // third string differs between the three routes.
                    AffaireChiffrageScreen(nav, u, "affaires"); affairNavController = null
                }
                composable(
                    "affaires/{uuid}/materials",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    affairNavController = nav
                    // Same set-then-clear pattern around the materials screen, which receives the
                    // uuid exactly as getString returned it.
                    AffaireMaterialsScreen(nav, u);  affairNavController = null
                }
                composable(
                    "affaires/{uuid}/receptions",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e -> val u = e.arguments?.getString("uuid")!!;
                    // The receptions route spreads the same three steps over separate lines:
                    // assign the holder, compose the screen, clear the holder.
                    affairNavController = nav
                     AffaireReceptionsScreen(nav, u)
                affairNavController = null}
                composable(
                    "affaires/{uuid}/hours",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e -> AffaireTimeEntriesRoute(nav, e) }
                composable(
                    "affaires/{uuid}/finance",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e -> AffaireFinanceRoute(nav, e) }
                composable(
                    "affaires/{uuid}/team",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e -> AffaireTeamRoute(nav, e) }
                composable(
                    "affaires/{uuid}/agenda",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    affairNavController = nav
                    // Like the detail route, the agenda route is given the back-stack entry e
                    // instead of the parsed uuid.
                    AffaireAgendaRoute(nav, e)
                    affairNavController = null
                }
                composable(
                    "affaires/{uuid}/ao",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e -> val u = e.arguments?.getString("uuid")!!;
                    affairNavController = nav
                    // The tender view of one affaire lives under the affaires path and holder,
                    // apart from the appels_offres module's own routes.
                    AffaireAoRoute(nav, e)
                    affairNavController = null
                }
                composable("affaires_profitability") {
                    // Fixed route with no argument; because its path uses an underscore rather
                    // than a slash, it never matches the affaires/{uuid} pattern.
                    affairNavController = nav
                    AffairesProfitabilityRoute(nav)
                    affairNavController = null
                }
                composable("affaires_archives") {
                    affairNavController = nav
                    // Archive listing is also a fixed affaires_ route with no argument, wrapped by
                    // the same affairNavController holder.
                    ArchivesRoute(nav)
                    affairNavController = null
                }
                composable(
                    "affaires_profitability/{uuid}",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    // affaires_profitability/{uuid} is a separate destination from the
                    // argument-less affaires_profitability above; this one shows a single affaire
                    // identified by its uuid.
                    affairNavController = nav
                    AffaireProfitabilityDetailScreen(nav, u)
                    affairNavController = null
                }
            },
        ),
        KrmModule(
            "projects", "Projets", Icons.Filled.AccountTree, "projects",
            showInTabBar = false,
            layoutManaged = false,
            layoutCapability = LAYOUT_CATALOG,
            content = { ProjectsListScreen(it) },
            routes = { nav ->
                composable(
                    "projects/{uuid}",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    projectNavController = nav
                    // The detail screen gets two callbacks: one pops the back stack, the other
                    // opens projects/{uuid}/time. enc keeps a uuid containing '/' or spaces inside
                    // one route segment, so the time pattern still matches.
                    ProjectDetailScreen(nav, u, { nav.popBack() }, { nav.navigate("projects/${enc(u)}/time") }); projectNavController = null }
                composable(
                    "projects/{uuid}/time",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e -> val u = e.arguments?.getString("uuid")!!; ProjectTimeScreen(u) { nav.popBack() }; projectNavController = null }
                composable(
                    "projects/{uuid}/expenses",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e -> val u = e.arguments?.getString("uuid")!!; ProjectExpensesScreen(nav, u)
                projectNavController = null}
                composable(
                    "projects/{uuid}/materials",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e -> val u = e.arguments?.getString("uuid")!!; ProjectMaterialsScreen(nav, u)
                projectNavController = null}
                composable(
                    "projects/{uuid}/agenda",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    projectNavController = nav
                    // Project agenda follows the set-then-clear holder pattern with
                    // projectNavController around the screen call.
                    ProjectAgendaScreen(nav, u);  projectNavController = null
                }
                composable(
                    "projects/{uuid}/schedules",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    projectNavController = nav
                    // Schedules route: projectNavController is assigned before
                    // ProjectSchedulesScreen composes and cleared after it.
                    ProjectSchedulesScreen(nav, u);  projectNavController = null }
            },
        ),
        KrmModule(
            "employees", "RH", Icons.Filled.Badge, "hr", "hr.view",
            showInTabBar = false,
            layoutManaged = false,
            layoutId = "hr",
            layoutCapability = LAYOUT_CATALOG,
            content = { EmployeesListScreen(it) },
            routes = { nav ->
                composable(
                    "employees/{uuid}",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    employeeNavController = nav
                    // Employee detail: employeeNavController holds nav only while
                    // EmployeeDetailScreen composes.
                    EmployeeDetailScreen(nav, u); employeeNavController = null }
                composable("expenses_review") {
                    // Fixed route registered by the employees module, with its own
                    // expensesReviewNavController holder rather than employeeNavController.
                    expensesReviewNavController = nav
                    ExpensesReviewScreen(nav); expensesReviewNavController = null
                }
            },
        ),
        KrmModule(
            "agenda", "Agenda", Icons.Filled.Event, "agenda",
            showInTabBar = false,
            layoutManaged = false,
            layoutCapability = LAYOUT_CATALOG,
            content = { AgendaListScreen(it) },
            routes = { nav ->
                composable(
                    "agenda/{uuid}",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e -> val u = e.arguments?.getString("uuid")!!; AgendaEventScreen(nav, u) }
            },
        ),
        KrmModule(
            "fleet", "Parc", Icons.Filled.DirectionsCar, "fleet",
            showInTabBar = false,
            layoutManaged = false,
            layoutCapability = LAYOUT_CATALOG,
            content = { FleetListScreen(it) },
            routes = { nav ->
                composable(
                    "fleet/{uuid}",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e -> val u = e.arguments?.getString("uuid")!!; VehicleDetailScreen(nav, u) }
            },
        ),
        KrmModule(
            "map", "Carte", Icons.Filled.Map,
            showInTabBar = false,
            layoutManaged = false,
            layoutCapability = LAYOUT_CATALOG,
            content = { MapListScreen(it) },
        ),
        KrmModule(
            "communication", "Boîte mail", Icons.Filled.Email,
            requiredPermission = "communication.view",
            showInTabBar = false,
            layoutManaged = false,
            layoutCapability = LAYOUT_CATALOG,
            content = { MailInboxScreen(it) },
            routes = { nav ->
                composable(
                    "mail/{uuid}",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    // Mail routes use the prefix mail rather than the module id communication, so
                    // navigation targets must be built as mail/{uuid}, mail_drafts, mail_accounts
                    // or mail_campaigns.
                    mailNavController = nav
                    MailDetailScreen(nav, u); mailNavController = null }
                composable("mail_drafts") {
                    mailNavController = nav
                    // Drafts, accounts and campaigns are fixed routes that all share
                    // mailNavController with the detail route.
                    MailDraftsScreen(nav);mailNavController = null
                }
                composable("mail_accounts") { mailNavController = nav; MailAccountsScreen(nav) ; mailNavController = null }
                composable("mail_campaigns") {
                    mailNavController = nav
                    // Campaign list wrapped by the same mailNavController set-then-clear pair as
                    // the other mail routes.
                    CampaignsScreen(nav) ;mailNavController = null
                }
            },
        ),
        KrmModule(
            "accounting", "Comptabilité", Icons.Filled.AccountBalance, "accounting",
            showInTabBar = false,
            layoutManaged = false,
            layoutCapability = LAYOUT_CATALOG,
            content = { AccountingScreen(it) },
            routes = { nav ->
                composable(
                    "accounting_ledger/{code}",
                    arguments = listOf(navArgument("code") { type = NavType.StringType }),
                ) { e -> val c = e.arguments?.getString("code")!!; LedgerScreen(nav, c) }
            },
        ),
        KrmModule(
            "pim", "Catalogue", Icons.Filled.Inventory2, "pim",
            showInTabBar = false,
            layoutManaged = false,
            content = { PimListScreen(it) },
            routes = { nav ->
                composable(
                    "pim/{id}",
                    arguments = listOf(navArgument("id") { type = NavType.LongType }),
                ) { e -> val id = e.arguments?.getLong("id")!!
                    // With a LongType argument, Bundle.getLong returns 0 when the key is absent;
                    // the !! only throws when the entry carries no arguments bundle at all.
                    pimNavController = nav
                    // pimNavController is assigned before PimDetailScreen composes and cleared
                    // after it.
                    PimDetailScreen(nav, id); pimNavController = null }
            },
        ),
        KrmModule(
            "stock", "Stock", Icons.Filled.Warehouse, "stock", "stock.view", "stock.read",
            showInTabBar = false,
            layoutManaged = false,
            permissionFromRegistry = true,
            content = { StockListScreen(it) },
            routes = { nav ->
                composable(
                    "stock/{uuid}",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e -> val u = e.arguments?.getString("uuid")!!; StockDetailScreen(nav, u) }
            },
        ),
        KrmModule(
            "planning", "Planning", Icons.Filled.CalendarMonth,
            showInTabBar = false,
            layoutManaged = false,
            layoutCapability = LAYOUT_CATALOG,
            content = { PlanningScreen(it) },
        ),
        KrmModule(
            "team", "Mon équipe", Icons.Filled.Groups, "timesheets",
            showInTabBar = false,
            layoutManaged = false,
            layoutCapability = LAYOUT_CATALOG,
            content = { ManagerInboxScreen(it) },
        ),
        KrmModule(
            "todo", "À valider", Icons.Filled.TaskAlt,
            showInTabBar = false,
            layoutManaged = false,
            layoutCapability = LAYOUT_CATALOG,
            content = { TodoScreen(it) },
        ),
        KrmModule(
            "customers", "Clients", Icons.Filled.Business, "customers", "customers.view",
            showInTabBar = false,
            layoutManaged = false,
            layoutCapability = LAYOUT_CATALOG,
            permissionCapability = "customers.view_enforced",
            content = { CustomersListScreen(it) },
            routes = { nav ->
                composable(
                    "customers/{uuid}",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    customer360NavController = nav
                    // Customer detail: customer360NavController is set around the
                    // CustomerDetailScreen call and cleared after it.
                    CustomerDetailScreen(nav, u); customer360NavController = null }
            },
        ),
        KrmModule(
            "appels_offres", "Appels d'offres", Icons.Filled.FactCheck, "affaires", "affaires.view",
            showInTabBar = false,
            layoutManaged = false,
            layoutId = "appels-offres",
            layoutCapability = LAYOUT_CATALOG,
            content = { AppelsOffresListScreen(it) },
            routes = { nav ->
                composable(
                    "appels_offres/{uuid}",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    tenderNavController = nav
                    // Tender detail: tenderNavController holds nav only while
                    // AppelOffreDetailScreen composes.
                    AppelOffreDetailScreen(nav, u); tenderNavController = null
                }
                composable(
                    "appels_offres/{uuid}/chiffrage",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e -> val u = e.arguments?.getString("uuid")!!; AffaireChiffrageScreen(nav, u, "appels_offres");
                tenderNavController = null }
                composable(
                    "appels_offres/{uuid}/team",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    tenderNavController = nav
                    // Tender team screen uses the same tenderNavController set-then-clear pair.
                    AppelOffreTeamScreen(nav, u);  tenderNavController = null
                }
                composable("appels_offres_ai") {
                    // Argument-less route under the tender module; its underscore path keeps it
                    // apart from appels_offres/{uuid}.
                    tenderNavController = nav
                    AppelOffreAiScreen(nav)
                    tenderNavController = null
                }
            },
        ),
        // GED : dossiers (id + nom affiché) et corbeille.
        KrmModule(
            "ged", "GED", Icons.Filled.Folder,
            requiredPermission = "media.view",
            content = { GedBrowserScreen(it, null, "GED") },
            routes = { nav ->
                composable(
                    "ged/folder/{id}/{name}",
                    arguments = listOf(
                        navArgument("id") { type = NavType.LongType },
                        navArgument("name") { type = NavType.StringType },
                    ),
                ) { e ->
                    val fid = e.arguments?.getLong("id") ?: -1L
                    // A blank or missing name segment becomes "Dossier", and a missing arguments
                    // bundle gives folder id -1 above. For example, a name of "  " resolves to
                    // "Dossier".
                    val fname = e.arguments?.getString("name")?.ifBlank { "Dossier" } ?: "Dossier"
                    gedNavController = nav
                    // The same GedBrowserScreen is the module root with folder null and title
                    // "GED"; here it is opened on the folder id and name from the route.
                    GedBrowserScreen(nav, fid, fname); gedNavController = null
                }
                composable("ged/trash") {
                    gedNavController = nav
                    // Trash view shares gedNavController with the folder route.
                    GedTrashScreen(nav)
                    gedNavController = null
                }
            },
        ),
        // Suivi des heures : historique, semaine, boîte de validation et revue.
        KrmModule(
            "timesheets", "Suivi des heures", Icons.Filled.Schedule, "timesheets",
            content = { TimesheetWeekScreen(it, null) },
            routes = { nav ->
                composable("timesheets/history") {
                    timesheetNavController = nav
                    // History, week, inbox and the two id-based routes all go through the one
                    // timesheetNavController holder.
                    TimesheetHistoryScreen(nav)
                    timesheetNavController = null
                }
                composable("timesheets/week/{date}") { e ->
                    timesheetNavController = nav
                    // The {date} segment opens the week that holds that day.
                    TimesheetWeekScreen(nav, e.arguments?.getString("date"))
                    // Cleared after the week screen composes; the module root calls the same
                    // screen with a null date instead.
                    timesheetNavController = null
                }
                composable("timesheets/inbox") {
                    timesheetNavController = nav
                    // ManagerInboxScreen is also the root screen of the team module; this route
                    // reaches it from within the timesheets module.
                    ManagerInboxScreen(nav)
                    timesheetNavController = null
                }
                composable("timesheets/weekid/{id}") { e ->
                    val id = e.arguments?.getString("id")?.toIntOrNull() ?: 0
                    // The id is read as a string and parsed to Int: "42" gives 42, while "abc", a
                    // missing value or anything beyond Int range such as "3000000000" gives 0. It
                    // is widened to Long only afterwards.
                    timesheetNavController = nav
                    TimesheetWeekByIdScreen(nav, id.toLong())
                    timesheetNavController = null
                }
                composable("timesheets/review/{id}") { e ->
                    val id = e.arguments?.getString("id")?.toIntOrNull() ?: 0
                    timesheetNavController = nav
                    // Review route parses its id the same way, so unparseable ids reach
                    // TimesheetReviewScreen as 0L.
                    TimesheetReviewScreen(nav, id.toLong())
                    timesheetNavController = null
                }
            },
        ),
        // Maintenance : contrats, passages, éléments, inspections, plans et interventions.
        KrmModule(
            "maintenance", "Maintenance", Icons.Filled.VerifiedUser, "maintenance-contract",
            content = { MaintenanceContractsScreen(it) },
            routes = { nav ->
                composable(
                    "maintenance/contract/{uuid}",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    maintenanceNavController = nav
                    // ContractDetailDestination receives the back-stack entry e, so the contract
                    // uuid is read from e rather than here.
                    ContractDetailDestination(nav, e); maintenanceNavController = null
                }
                composable("maintenance/passages") { maintenanceNavController = nav; PassagesAgendaContent(this, it, nav) ; maintenanceNavController = null }
                composable("maintenance_archives") { maintenanceNavController = nav; ArchivesContractsContent(this, it, nav); maintenanceNavController = null }
                composable(
                    "maintenance/element/{uuid}",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    maintenanceNavController = nav
                    // The composable lambda's receiver, its animated content scope, is passed on
                    // as this along with the entry and nav.
                    ElementDetailContent(this, e, nav); maintenanceNavController = null
                }
                composable(
                    "maintenance/contract/{uuid}/inspections",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    inspectionNavController = nav
                    // Inspection schedules use inspectionNavController, not
                    // maintenanceNavController, even though the path sits under
                    // maintenance/contract.
                    InspectionSchedulesContent(this, e, nav); inspectionNavController = null
                }
                composable("maintenance/contract/{uuid}/plans", arguments = listOf(navArgument("uuid") { type = NavType.StringType })) { e ->
                    planListNavController = nav
                    // Contract plans: planListNavController is set around ContractPlansDestination
                    // and cleared after it.
                    ContractPlansDestination(nav, e); planListNavController = null
                }
                composable("maintenance/inspection/{uuid}", arguments = listOf(navArgument("uuid") { type = NavType.StringType })) { e ->
                    inspectionDetailNavController = nav
                    // Inspection detail uses its own inspectionDetailNavController holder.
                    InspectionDetailDestination(nav, e); inspectionDetailNavController = null
                }
                composable(
                    "maintenance/inspection/{uuid}/customize",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    inspectionPdfNavController = nav
                    // The customize and pdf routes of an inspection share
                    // inspectionPdfNavController.
                    InspectionReportEditorDestination(nav, e); inspectionPdfNavController = null
                }
                composable(
                    "maintenance/inspection/{uuid}/pdf",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    inspectionPdfNavController = nav
                    // PDF destination for one inspection; like customize, it is handed the entry e
                    // to read the uuid.
                    InspectionPdfDestination(nav, e); inspectionPdfNavController = null
                }
                composable(
                    "maintenance/contract/{uuid}/elements",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    maintenanceNavController = nav
                    // Contract elements list returns to maintenanceNavController, the holder
                    // shared with contract detail, passages, archives, element detail and
                    // interventions.
                    ContractElementsDestination(nav, e); maintenanceNavController = null
                }
                composable(
                    "maintenance/intervention/{uuid}",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    maintenanceNavController = nav
                    // Maintenance intervention detail: maintenanceNavController is set before the
                    // destination composes and cleared after.
                    MaintInterventionDestination(nav, e); maintenanceNavController = null
                }
                composable("maintenance/plan/{uuid}", arguments = listOf(navArgument("uuid") { type = NavType.StringType })) { e ->
                    planDetailNavController = nav
                    // planDetailNavController is shared by the plan viewer entry and the
                    // two-argument route below.
                    PlanViewerEntryContent(this, e, nav); planDetailNavController = null
                }
                composable(
                    "maintenance/plan/{uuid}/open/{elementUuid}",
                    arguments = listOf(
                        navArgument("uuid") { type = NavType.StringType },
                        navArgument("elementUuid") { type = NavType.StringType },
                    ),
                ) { e ->
                    planDetailNavController = nav
                    // Both uuid and elementUuid arrive through e; the content also receives the
                    // animated content scope as this.
                    PlanViewerDetailContent(this, e, nav); planDetailNavController = null
                }
            },
        ),
        // Documents commerciaux : détail, PDF, Factur-X et chiffrage.
        KrmModule(
            "documents", "Documents", Icons.Filled.Description, "documents",
            content = { DocumentsScreen(it) },
            routes = { nav ->
                composable(
                    "documents/{uuid}",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    documentNavController = nav
                    // Document detail: documentNavController holds nav only while
                    // DocumentDetailScreen composes.
                    DocumentDetailScreen(nav, u); documentNavController = null
                }
                composable(
                    "documents/{uuid}/pdf",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    documentPdfNavController = nav
                    // documentPdfNavController wraps DocumentPdfScreen called without the facturx
                    // flag.
                    DocumentPdfScreen(nav, u); documentPdfNavController = null
                }
                composable(
                    "documents/{uuid}/facturx",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    documentFacturxNavController = nav
                    // Same DocumentPdfScreen as the pdf route, now with facturx = true and its own
                    // documentFacturxNavController holder.
                    DocumentPdfScreen(nav, u, facturx = true); documentFacturxNavController = null
                }
                composable(
                    "documents/{uuid}/chiffrage",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    documentPricingNavController = nav
                    // Pricing screen shared with affaires and appels_offres, here passed
                    // "documents", with documentPricingNavController as holder.
                    AffaireChiffrageScreen(nav, u, "documents")
                    documentPricingNavController = null
                }
            },
        ),
        // Notes de frais et demandes d'absence du collaborateur.
        KrmModule(
            "expenses", "Notes de frais", Icons.Filled.Receipt, "hr",
            requiredCapability = "hr.expenses.self",
            showInTabBar = false,
            content = { ExpensesListScreen(it) },
            routes = { nav ->
                composable(
                    "expenses/{id}",
                    arguments = listOf(navArgument("id") { type = NavType.LongType }),
                ) { e ->
                    val id = e.arguments?.getLong("id") ?: 0L
                    // A missing arguments bundle falls back to id 0 instead of throwing.
                    expenseAccountDetailNavController = nav
                    // expenseAccountDetailNavController holds nav only while ExpenseDetailScreen
                    // composes.
                    ExpenseDetailScreen(nav, id); expenseAccountDetailNavController = null
                }
                composable("leaves") {
                    // The leaves route belongs to the expenses module's routes, so it is declared
                    // alongside the expense routes.
                    expenseAccountsNavController = nav
                    MyLeavesScreen(nav)
                    // expenseAccountsNavController is cleared once MyLeavesScreen has composed.
                    expenseAccountsNavController = null
                }
            },
        ),
        KrmModule(
            "payslips", "Bulletins de paie", Icons.Filled.RequestQuote, "mysilae",
            requiredCapability = "hr.payslips.self",
            showInTabBar = false,
            content = { PayslipsScreen(it) },
        ),
        KrmModule(
            "announcements", "Annonces", Icons.Filled.Campaign, "hr",
            requiredCapability = "hr.announcements",
            showInTabBar = false,
            content = { AnnouncementsScreen(it) },
            routes = { nav ->
                composable(
                    "announcements/{uuid}",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    hrNavController = nav
                    // Announcement detail: hrNavController is set around AnnouncementDetailScreen
                    // and cleared after it.
                    AnnouncementDetailScreen(nav, u); hrNavController = null
                }
            },
        ),
        KrmModule(
            "documents-rh", "Mes documents", Icons.Filled.FolderOpen, "hr",
            requiredCapability = "hr.documents.mine",
            showInTabBar = false,
            content = { MyDocumentsScreen(it) },
        ),
        KrmModule(
            "personal-info", "Mes informations", Icons.Filled.Badge, "hr",
            requiredCapability = "hr.personal_info",
            showInTabBar = false,
            content = { PersonalInfoScreen(it) },
        ),
        KrmModule(
            "tickets", "Tickets", Icons.Filled.ConfirmationNumber, "ticketing", "ticketing.view",
            showInTabBar = false,
            content = { TicketsListScreen(it) },
            routes = { nav ->
                composable(
                    "tickets/{id}",
                    arguments = listOf(navArgument("id") { type = NavType.StringType }),
                ) { e ->
                    val id = e.arguments?.getString("id")!!
                    // The ticket id is declared StringType, so it is read with getString and
                    // passed on as text, not parsed to a number.
                    ticketingNavController = nav
                    // ticketingNavController holds nav only while TicketDetailScreen composes.
                    TicketDetailScreen(nav, id); ticketingNavController = null
                }
            },
        ),
        KrmModule(
            "interventions", "Interventions", Icons.Filled.Handyman, "interventions", "maintenance.view",
            showInTabBar = false,
            layoutManaged = false,
            permissionFromRegistry = true,
            content = { InterventionsListScreen(it) },
            routes = { nav ->
                composable(
                    "interventions/{uuid}",
                    arguments = listOf(navArgument("uuid") { type = NavType.StringType }),
                ) { e ->
                    val u = e.arguments?.getString("uuid")!!
                    interventionsNavController = nav
                    // InterventionDetailScreen gets only the uuid and a back callback that pops
                    // the stack; nav itself is not passed to it.
                    InterventionDetailScreen(u, { nav.popBack() }); interventionsNavController = null
                }
            },
        ),
    )

    /** Résolution locale (module, permission, capacités, catalogue de layout)
     *  sans registre serveur ; [visible] y applique ensuite le registre. */
    private fun localVisible(store: AuthStore): List<KrmModule> {
        val defs = store.layout
        val avail = defs?.availableModules
        // localSet is null when there is no layout or it has no availableModules list, which
        // switches the catalogue clause below off. An empty list gives an empty set, not null, so
        // every catalogue-driven module without requiredCapability is then hidden.
        val localSet = if (defs != null && avail != null) avail.map { it.id.trim() }.toSet() else null
        // The server registry is read here only so that localPermission and decidedByServer can
        // defer to it; reordering happens later in applyServerRegistry.
        val server = store.moduleRegistry
        return all.filter { m ->
            val tabCap = m.layoutManaged || (m.layoutCapability?.let { store.hasCapability(it) } ?: false)
            // For modules flagged permissionFromRegistry, such as stock and interventions, perm is
            // null when a valid registry is present and the module has a registryId, so the
            // permission clause below is skipped.
            val perm = localPermission(m, server)
            when {
                // Module requis absent, sauf si le registre serveur en décide.
                m.requiredModule != null && !KrmModuleContract.decidedByServer(m.registryId, server) &&
                    !store.hasModule(m.requiredModule) -> false
                // The permission is enforced only when the module names no permissionCapability or
                // the store has it. For example, customers checks "customers.view" only if the
                // store has "customers.view_enforced"; otherwise it passes this clause.
                perm != null && (m.permissionCapability == null || store.hasCapability(m.permissionCapability)) && !store.can(perm) -> false
                // Modules with a requiredCapability are hidden when hasCapabilityOrUnknown returns
                // false for it.
                m.requiredCapability != null && !store.hasCapabilityOrUnknown(m.requiredCapability) -> false
                // The catalogue clause applies only to modules with tabCap and no
                // requiredCapability. employees, for instance, is hidden when neither "hr" (its
                // layoutId) nor "employees" is in localSet and the store has
                // layout.modules.catalog.
                localSet != null && m.layoutId !in localSet && m.id !in localSet && m.requiredCapability == null && tabCap -> false
                else -> true
            }
        }
    }

    /**
     * Modules visibles : résolution locale, puis application du registre
     * serveur s'il est présent et valide.
     */
    fun visible(store: AuthStore): List<KrmModule> =
        applyServerRegistry(localVisible(store), store.moduleRegistry)

    /**
     * Applique le registre serveur à une résolution locale : ordre et
     * présence décidés par la fusion, libellé mobile et icône du serveur
     * quand ils sont fournis. Registre absent ou invalide ⇒ liste locale
     * inchangée.
     */
    fun applyServerRegistry(local: List<KrmModule>, registry: ServerModuleRegistry?): List<KrmModule> {
        // A missing or invalid registry returns the local result untouched, so local ordering and
        // titles stand.
        if (registry == null || !registry.isValid) return local
        // Maps the registry's icon keys to vectors; unknown keys are handled by the fallback
        // below.
        val icons = ServerModuleIcons.table(registry)
        // Lookup from local id to module. Capacity is at least 16, and insertion order follows
        // local.
        val byLocal = LinkedHashMap<String, KrmModule>(local.size.coerceAtLeast(16))
        for (m in local) byLocal[m.id] = m
        // merge receives the local ids in local order and a function from id to registryId; the
        // order of its result becomes the final module order.
        return ServerModuleMerge.merge(local.map { it.id }, { id -> byLocal[id]?.registryId }, registry)
            .mapNotNull { pm ->
                val m = byLocal[pm.localId] ?: return@mapNotNull null
                // A merge result without a server entry keeps the local module as is.
                val e = pm.entry ?: return@mapNotNull m
                // The server label and icon replace local ones only when present: a null
                // mobileLabel keeps the title, and an icon key missing from the table keeps the
                // local icon.
                m.copy(title = e.mobileLabel ?: m.title, icon = icons[e.icon] ?: m.icon)
            }
    }

    /**
     * Permission locale retenue pour un module : aucune quand sa permission
     * vient du registre et qu'un registre valide le nomme ; sinon
     * [KrmModule.requiredPermission].
     */
    fun localPermission(m: KrmModule, registry: ServerModuleRegistry?): String? =
        if (m.permissionFromRegistry && m.registryId != null && registry != null && registry.isValid) null
        else m.requiredPermission

    /** Module du catalogue par id. */
    fun byId(id: String) = all.firstOrNull { it.id == id }

    /** Module par id de layout, repli sur l'id module puis sur [barOnlyTab]. */
    fun byLayoutId(id: String) = all.firstOrNull { it.layoutId == id } ?: byId(id) ?: barOnlyTab(id)

    /** Onglet hors catalogue ([DAY_TAB]) correspondant à l'id, sinon null. */
    fun barOnlyTab(id: String): KrmModule? = if (id == DAY_TAB.id) DAY_TAB else null

    /**
     * Onglets de la barre. Sans `layout.tabs` : modules visibles marqués
     * [KrmModule.showInTabBar], au plus [MAX_TABS]. Sinon : `home` puis les
     * ids de `layout.tabs`, dédupliqués, résolus parmi [visible] (id de layout
     * ou id module) ou via [barOnlyTab], limités à `layout.maxTabs` borné
     * entre 1 et [MAX_TABS].
     */
    fun tabs(store: AuthStore, visible: List<KrmModule> = ModuleRegistry.visible(store)): List<KrmModule> {
        val defs = store.layout
        // Ids are trimmed and blanks dropped: [" agenda ", "", "day"] becomes ["agenda", "day"],
        // and a missing layout or tab list gives an empty list.
        val requested = defs?.tabs?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        // Without requested tabs, modules keep their visible order and the first MAX_TABS flagged
        // showInTabBar win; seven flagged modules would yield five tabs.
        if (requested.isEmpty()) return visible.filter { it.showInTabBar }.take(MAX_TABS)
        // layout.maxTabs is clamped to 1..5: 0 gives 1, 8 gives 5, and null gives 5. home counts
        // toward this limit.
        val max = (store.layout?.maxTabs ?: MAX_TABS).coerceIn(1, MAX_TABS)
        // home always leads and duplicates collapse: ["agenda", "home", "day"] becomes ["home",
        // "agenda", "day"].
        val ordered = (listOf("home") + requested).distinct()
        // Each id resolves to a visible module by layoutId or id, else to DAY_TAB via barOnlyTab;
        // ids naming hidden or unknown modules drop out. distinct then removes repeats such as
        // "hr" and "employees" both resolving to the employees module, before the max is applied.
        return ordered.mapNotNull { id -> visible.firstOrNull { it.layoutId == id || it.id == id } ?: barOnlyTab(id) }
            .distinct()
            .take(max)
    }

    /** Destinations « Plus » : modules visibles hors `home` et hors [tabs]. */
    fun more(visible: List<KrmModule>, tabs: List<KrmModule>): List<KrmModule> = visible.filter { m ->
        m.id != "home" && tabs.none { it.id == m.id }
    }
}
