/*
 * Builds a click callback that reports the given folder, then dismisses.
 */
package com.renmefen.mobile.ui.messaging

private fun LinkedFolderPickAction(
    folder: MsgFolder,
    onPick: (MsgFolder?) -> Unit,
    onDismiss: () -> Unit,
): () -> Unit = { onPick(folder); onDismiss() }
