package com.jalneto.firstaudit.utility

// 3725 seconds give "01:02".
fun convertSecondToHHMMString(seconds: Int): String = "%02d:%02d".format(seconds / 3600, seconds % 3600 / 60)

// Whole seconds since timeStamp (milliseconds).
fun getAgeInSeconds(timeStamp: Long): Int = ((System.currentTimeMillis() - timeStamp) / 1000).toInt()
