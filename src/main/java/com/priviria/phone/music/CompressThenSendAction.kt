/*
 * Deferred callback that hands the stored file name and bytes unchanged to the then continuation.
 */
package com.priviria.phone.music

internal class CompressThenSendAction(
    private val fileName: String,
    private val hitBytes: ByteArray,
    private val then: (String, ByteArray) -> Unit,
) : () -> Unit {

    override fun invoke() {
        then(fileName, hitBytes)
    }
}
