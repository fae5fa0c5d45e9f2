package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmScaffold
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

// Loads a project together with the screen's own data and lays out the scaffold,
// the bottom bar and the pull-to-refresh body.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun <T> ProjSubScreen(
    nav: NavController, uuid: String, title: String, emptyIcon: ImageVector,
    fetch: suspend (ProjectRepository) -> T,
    bottomBar: @Composable (ProjectDetail?, () -> Unit) -> Unit = { _, _ -> },
    content: LazyListScope.(
        detail: ProjectDetail?, data: T, refresh: () -> Unit,
        onInfo: (title: String?, message: String?) -> Unit,
    ) -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val repo = remember(store.session) { store.session?.let { ProjectRepository(it) } }
    var project by remember(uuid) { mutableStateOf<ProjectDetail?>(null) }
    var data by remember(uuid) { mutableStateOf<T?>(null) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // When set, the bottom bar is not shown.
    var missing by remember { mutableStateOf(false) }

    suspend fun load() {
        // Without a session nothing loads and loading stays true, so the spinner keeps showing
        // until a session makes repo non-null.
        val repository = repo ?: return
        error = null
        try {
            val detail = repository.show(uuid)
            project = detail
            // Screen data is fetched only for an existing project; a missing one hides the bottom
            // bar and shows the empty state.
            missing = detail == null
            if (detail != null) data = fetch(repository)
        } catch (e: Exception) {
            // Rethrown so that cancelling the effect or scope stops the load instead of showing up
            // as an error message.
            if (e is CancellationException) throw e
            error = e.message ?: e.toString()
        } finally {
            // Cleared after success or failure and never set back, so later reloads keep the old
            // list on screen instead of a spinner.
            loading = false
        }
    }

    // A new session or uuid cancels the running load and starts another.
    LaunchedEffect(repo, uuid) { load() }
    val reload: () -> Unit = { scope.launch { load() } }
    // For example, "Tasks" with code "P-12" gives "Tasks · P-12", and with no code just "Tasks".
    val subTitle = title + (project?.code?.let { " · $it" } ?: "")
    KrmScaffold(
        title = subTitle,
        onBack = { nav.popBackStack() },
        bottomBar = { if (!missing) bottomBar(project, reload) },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch(ApiCacheBypass) {
                    // Only the pull gesture adds ApiCacheBypass to the context; the first load and
                    // reload run without it.
                    refreshing = true
                    try { load() } finally { refreshing = false }
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            LazyColumn(Modifier.fillMaxSize()) {
                info?.let { message -> item { Text(message, Modifier.padding(16.dp)) } }
                val current = data
                val failure = error
                // Order matters. The error shows only while there is no data, so a failed refresh
                // keeps the previous list.
                when {
                    loading && current == null -> item {
                        Column(
                            Modifier.fillMaxWidth().padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) { CircularProgressIndicator() }
                    }
                    failure != null && !missing && current == null -> item {
                        Column(
                            Modifier.fillMaxWidth().padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(failure)
                            TextButton(onClick = reload) { Text("Retry") }
                        }
                    }
                    missing || current == null -> item {
                        Column(
                            Modifier.fillMaxWidth().padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(emptyIcon, contentDescription = null)
                            Text(title)
                        }
                    }
                    else -> current?.let {
                        // The info title is dropped and the message is shown as the first list
                        // item.
                        content(this, project, it, reload, { _, message -> info = message })
                    }
                }
            }
        }
    }
}
