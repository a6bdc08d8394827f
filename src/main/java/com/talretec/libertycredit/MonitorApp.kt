package com.talretec.libertycredit

import android.app.Application

/** Inicia el monitoreo al crear la aplicación. */
class MonitorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity starts, so later crashes are captured.
        Monitor.init(this)
    }
}
