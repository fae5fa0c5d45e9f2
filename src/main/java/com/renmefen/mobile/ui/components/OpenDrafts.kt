/*
 * Forwards to controller.openDrafts() and returns whatever that suspend call returns.
 */
package com.renmefen.mobile.ui.components

suspend fun openDrafts(controller: EditLockController) = controller.openDrafts()
