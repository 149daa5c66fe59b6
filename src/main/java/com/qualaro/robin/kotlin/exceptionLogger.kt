package com.qualaro.robin.kotlin

import android.util.Log

/** Logs handled exceptions; this app has no crash-reporting service. */
object exceptionLogger {
    fun logException(e: Exception, fatal: Boolean) {
        // Fatal exceptions are logged as errors and the rest as warnings.
        if (fatal) Log.e("exceptionLogger", "fatal", e) else Log.w("exceptionLogger", e)
    }
}
