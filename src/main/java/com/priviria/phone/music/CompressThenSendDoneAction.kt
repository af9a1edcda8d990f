/*
 * Completion callback that re-enables the activity's buttons first, then passes the file name and
 * output bytes on to the continuation.
 */
package com.priviria.phone.music

internal class CompressThenSendDoneAction(
    private val fileName: String,
    private val outBytes: ByteArray,
    private val activity: MusicActivity,
    private val then: (String, ByteArray) -> Unit,
) : () -> Unit {

    override fun invoke() {
        activity.setButtonsEnabled(true)
        then(fileName, outBytes)
    }
}
