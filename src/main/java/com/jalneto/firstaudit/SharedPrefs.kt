package com.jalneto.firstaudit

import com.jalneto.firstaudit.utility.SharedPreferencesManager

// The manager App.onCreate creates; reading it before then throws.
val sharedPrefs: SharedPreferencesManager
    get() = App.sharedPrefs!!
