/*
 * Forwards to controller.takeover() and returns its result, so it must run in a coroutine.
 */
package com.renmefen.mobile.ui.components

suspend fun takeOver(controller: EditLockController) = controller.takeover()
