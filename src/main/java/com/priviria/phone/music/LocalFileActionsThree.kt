/*
 * Calls showLocalFileActions for the captured file on every invocation, exactly as
 * LocalFileActionsOne and LocalFileActionsTwo do.
 */
package com.priviria.phone.music

import java.io.File

internal class LocalFileActionsThree(
    private val activity: MusicActivity,
    private val f: File,
) : () -> Unit {
    override fun invoke() {
        activity.showLocalFileActions(f)
    }
}
