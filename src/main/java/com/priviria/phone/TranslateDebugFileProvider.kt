/*
 * Supplies the translate_debug.log file in the app's internal files directory of WearComms.ctx.
 */
package com.priviria.phone

import java.io.File

internal object TranslateDebugFileProvider : () -> File {
    override fun invoke(): File = File(WearComms.ctx.filesDir, "translate_debug.log")
}
