/*
 * Singleton success handler that announces on WearComms.onStatus that the listener is registered
 * and ready.
 */
package com.priviria.phone

internal object ListenerReady : (Void?) -> Unit {
        override fun invoke(it: Void?) {
            WearComms.onStatus?.invoke("已连接手表（已就绪）")
        }
    }
