/*
 * Adapter that lets the send prompt serve as any (String, ByteArray) continuation, such as the
 * then argument of the compress-then-send actions.
 */
package com.priviria.phone.music

/**
 * Hands the final file name and bytes to promptSendAudio.
 */
internal class PromptSendAction(private val activity: MusicActivity) : (String, ByteArray) -> Unit {
    override fun invoke(fileName: String, finalBytes: ByteArray) {
        activity.promptSendAudio(fileName, finalBytes)
    }
}
