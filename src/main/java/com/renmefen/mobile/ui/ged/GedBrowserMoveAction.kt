package com.renmefen.mobile.ui.ged

/**
 * Wraps one file's uuid in a single-element list for repo.move and defers the call until the
 * lambda is invoked.
 */
internal fun gedBrowserMoveAction(repo: GedRepository?, file: GedFile, target: Long): suspend () -> Unit =
    { repo!!.move(listOf(file.uuid), target) }
