package com.renmefen.mobile.ui.shell

/** How a [JulesLink] is opened. */
sealed class JulesLinkPlan {
    /** Navigate in-app to this route. */
    data class Native(val route: String) : JulesLinkPlan()

    /** Open the create form with the given prefill. */
    data class Create(val form: JulesCreateForm, val prefill: JulesCreatePrefill) : JulesLinkPlan()

    /**
     * Web and External both carry only a URL; the plan type alone selects how it opens.
     */
    data class Web(val url: String) : JulesLinkPlan()
    data class External(val url: String) : JulesLinkPlan()

    /** A link that must not be opened. */
    data object Rejected : JulesLinkPlan()
}
