/*
 * Success handler for opening the watch app: it posts a status message and then reports true to
 * the optional callback. It takes a Void? argument, which it ignores.
 */
package com.priviria.phone

internal class LaunchWearAppCallback(private val cb: ((Boolean) -> Unit)?) : (Void?) -> Unit {
                    override fun invoke(it: Void?) {
                        WearComms.onStatus?.invoke("已打开手表上的 PriviRia")
                        cb?.invoke(true)
                    }
                }
