/*
 * Forwards a folder edit to the repository, which must be non-null.
 */
package com.renmefen.mobile.ui.ged

internal suspend fun gedBrowserFolderUpdate(repo: GedRepository?, f: GedFolder, name: String, access: String) {
    repo!!.updateFolder(f.id, name, access)
}
