package com.qualaro.model

object AppConstants {
    const val APP_ID = "sthsweet"
    const val APP_NAME = "Sth Sweet"
    const val PACKAGE_NAME = "com.sthsweet"
    const val EMPTY_STRING = ""

    /** Address of the app platform's server; stubs/Server.java serves it on this machine. */
    var SERVER_URL = "http://localhost:8080/"
    const val PULL_TO_REFRESH_ENABLED = true
    const val HAS_PREVIEW_MODE_ENABLED = false
    /**
     * Both colours stay empty until PageRepository.saveConfig copies them from the config's
     * settings.
     */
    var PRIMARY_COLOR = EMPTY_STRING
    var TOOLBAR_CONTENT_COLOR = EMPTY_STRING
}

object AppSettings {
    var disablePullToRefresh = false
}
