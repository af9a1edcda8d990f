/*
 * Stateless singleton, so the same instance can be passed wherever a no-op () -> Unit is needed.
 */
package com.priviria.phone.music

// No-op callback.
internal object LocalFileDialogEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
