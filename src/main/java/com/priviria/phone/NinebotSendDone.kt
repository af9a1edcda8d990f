/*
 * Completion callback for ninebot_result sends. Being an object, one instance serves every send.
 */
package com.priviria.phone

// 忽略回传结果
internal object NinebotSendDone : (Boolean) -> Unit {
                    override fun invoke(it: Boolean) {}
                }
