/*
 * Callable that reopens the compressed-result dialog with the captured original size, output
 * bytes, compression info and the same send and cancel callbacks. Holding all five arguments lets
 * the dialog be rebuilt identically each time it is invoked.
 */
package com.priviria.phone.music

/**
 * Shows the compressed-result dialog again with the same arguments.
 */
internal class ShowCompressedDialogAction(
    private val activity: MusicActivity,
    private val origSize: Int,
    private val outBytes: ByteArray,
    private val info: Mp3Compressor.Info,
    private val onSend: () -> Unit,
    private val onCancel: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        activity.showCompressedDialog(origSize, outBytes, info, onSend, onCancel)
    }
}
