/*
 * Wraps repo.createFolder in a deferred suspend call, which throws when invoked if repo is null.
 */
package com.renmefen.mobile.ui.ged

internal fun gedBrowserCreateFolderAction(
    repo: GedRepository?, name: String, folderId: Long?, access: String,
): suspend () -> Unit = { repo!!.createFolder(name, folderId, access) }
