/*
 * Turns written/total byte counts into a 0 to 100 percentage, e.g. 512 of 2048 gives 25, and posts
 * it to the progress bar.
 */
package com.priviria.phone.music

internal class DownloadProgressAction(
    private val activity: MusicActivity,
) : (Long, Long) -> Unit {

    override fun invoke(written: Long, total: Long) {
        // An unknown or zero total is ignored, which also avoids dividing by zero.
        if (total <= 0) return
        val p = (written * 100 / total).toInt().coerceIn(0, 100)
        activity.runOnUiThread { activity.progressBar.progress = p }
    }
}
