/*
 * Maps a Permission to its name. It serves as the transform when granted permissions are joined
 * into a status text.
 */
package com.priviria.phone

import com.xiaomi.xms.wearable.auth.Permission

internal class PermissionName : (Permission) -> CharSequence {
        override fun invoke(it: Permission): CharSequence {
            return it.name
        }
    }
