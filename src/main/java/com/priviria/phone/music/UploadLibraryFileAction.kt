/*
 * Starts an upload by calling uploadLibraryFile with only the file, unlike the compression-failure
 * path, which also passes true.
 */
package com.priviria.phone.music

import java.io.File

/**
 * Uploads [mp3] with the default upload options.
 */
internal class UploadLibraryFileAction(
    private val activity: MusicActivity,
    private val mp3: File,
) : () -> Unit {
    override fun invoke() {
        activity.uploadLibraryFile(mp3)
    }
}
