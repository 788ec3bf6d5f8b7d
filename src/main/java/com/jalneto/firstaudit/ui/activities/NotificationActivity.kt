/*
 * Relays a tapped notification to LoginActivity. onCreate copies the position, user name, id and
 * description extras into fields and forwards them with a "notification" flag and the
 * App.isActivityVisible state; onResume then finishes this activity.
 */
package com.jalneto.firstaudit.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R

class NotificationActivity : Activity() {

    private var notificationId: Int? = null
    private var userName: String? = null
    private var stationPosition: Int? = - 1

    private var notificationDescription: String? = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        // A missing "POSITION" extra becomes -1 and a missing "notificationID" extra becomes 0.
        // getIntExtra never returns null, so the later !! cannot throw; absent string extras stay
        // null and are forwarded as null.
        stationPosition     = intent.getIntExtra("POSITION", - 1)
        userName            = intent.getStringExtra("UserName")
        notificationId      = intent.getIntExtra("notificationID", 0)
        notificationDescription = intent.getStringExtra("NotificationDescription")


        // Both branches build the same intent and differ only in the boolean "isActivityVisible"
        // extra.
        if (App.isActivityVisible) {
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra("notification", true)
            intent.putExtra("POSITION", stationPosition !!)
            intent.putExtra("UserName", userName)
            intent.putExtra("notificationID", notificationId !!)
            intent.putExtra("NotificationDescription", notificationDescription)
            intent.putExtra("isActivityVisible", true)

            // CLEAR_TOP removes any activities above an existing LoginActivity in its task before
            // the intent is delivered.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        } else {
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra("notification", true)
            intent.putExtra("POSITION", stationPosition !!)
            intent.putExtra("UserName", userName)
            intent.putExtra("notificationID", notificationId !!)
            intent.putExtra("NotificationDescription", notificationDescription)
            intent.putExtra("isActivityVisible", false)

            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
    }


    override fun onResume() {
        super.onResume()
        // Finishing on the first resume closes this activity right after it has launched
        // LoginActivity.
        finish()

    }





}
