/*
 * Checks a watch data query result and posts a low-battery warning through WearComms.onStatus when
 * the battery is low.
 */
package com.priviria.phone

import com.xiaomi.xms.wearable.node.DataQueryResult

internal object SetupDiagnosticsBatteryCallback : (DataQueryResult?) -> Unit {
    override fun invoke(r: DataQueryResult?) {
        // A null result or null battery counts as 100, so it never triggers the warning; 0 is also
        // outside the range.
        val b = r?.battery ?: 100
        if (b in 1..20) {
            WearComms.onStatus?.invoke("手表电量低（$b%），建议先充电再传大文件")
        }
    }
}
