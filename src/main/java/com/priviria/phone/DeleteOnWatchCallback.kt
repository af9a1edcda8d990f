/*
 * Forwards a delete-on-watch result unchanged to an optional caller callback and adds nothing
 * else.
 */
package com.priviria.phone

// cb 可为 null，此时静默
internal class DeleteOnWatchCallback(private val cb: ((Boolean) -> Unit)?) : (Boolean) -> Unit {
        override fun invoke(ok: Boolean) {
            cb?.invoke(ok)
        }
    }
