// Stand-in of the watch maker's wearable SDK, written here (not the real SDK): it stands in
// for a paired watch living in the same process, with only the members this app calls.
package com.xiaomi.xms.wearable

import android.content.Context
import com.xiaomi.xms.wearable.auth.AuthApi
import com.xiaomi.xms.wearable.message.MessageApi
import com.xiaomi.xms.wearable.node.NodeApi
import com.xiaomi.xms.wearable.notify.NotifyApi
import com.xiaomi.xms.wearable.service.ServiceApi

/** Entry point: each getter returns a process-wide API object backed by [FakeWatch]. */
object Wearable {
    private val nodeApi = NodeApi()
    private val messageApi = MessageApi()
    private val authApi = AuthApi()
    private val notifyApi = NotifyApi()
    private val serviceApi = ServiceApi()

    @JvmStatic fun getNodeApi(context: Context): NodeApi = nodeApi
    @JvmStatic fun getMessageApi(context: Context): MessageApi = messageApi
    @JvmStatic fun getAuthApi(context: Context): AuthApi = authApi
    @JvmStatic fun getNotifyApi(context: Context): NotifyApi = notifyApi
    @JvmStatic fun getServiceApi(context: Context): ServiceApi = serviceApi
}
