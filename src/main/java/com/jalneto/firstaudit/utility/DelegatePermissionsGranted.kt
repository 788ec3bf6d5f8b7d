/*
 * Callback fired with a flag once a requested permission is held.
 */
package com.jalneto.firstaudit.utility

interface DelegatePermissionsGranted {
    fun permissionsGranted(granted: Boolean)
}
