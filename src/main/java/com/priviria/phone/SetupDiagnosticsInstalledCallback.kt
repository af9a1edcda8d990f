/*
 * Posts a setup warning through WearComms.onStatus when the watch app is reported missing;
 * otherwise stays silent.
 */
package com.priviria.phone

internal object SetupDiagnosticsInstalledCallback : (Boolean) -> Unit {
    override fun invoke(installed: Boolean) {
        if (!installed) {
            WearComms.onStatus?.invoke(
                "已连接手表，但未检测到 PriviRia 应用：请先在手表端安装 rpk（包名 com.cahkcs.toxun、签名需与手机一致），否则无法同步"
            )
        }
    }
}
