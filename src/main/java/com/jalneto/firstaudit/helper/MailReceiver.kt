package com.jalneto.firstaudit.helper

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.jalneto.firstaudit.sharedPrefs

/**
 * Told by the mail chooser which app was picked; remembers it as "package/class" so the next send
 * goes to that app directly.
 */
class MailReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val component = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT) ?: return
        sharedPrefs.putValue(sharedPrefs.keyEmailPackageName, component.flattenToString())
    }
}
