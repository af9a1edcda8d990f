/*
 * Passes the stored file and size to showLocalFileDialog; the size is the value captured at
 * construction, not read again from disk.
 */
package com.priviria.phone.music

import java.io.File

// Shows the local file dialog again for the same file and size.
internal class ShowLocalFileDialogAction(
    private val activity: MusicActivity,
    private val f: File,
    private val sz: Long,
) : () -> Unit {
    override fun invoke() {
        activity.showLocalFileDialog(f, sz)
    }
}
