/*
 * Installs androidLogger as the default logger and builds the AppContainer when the process
 * starts, then gives WorkManager its worker factory through on-demand configuration.
 */
package me.raltatia.dojo2box

import android.app.Application
import androidx.work.Configuration
import me.raltatia.dojo2box.di.AppContainer
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.platform.log.androidLogger

class DojoBoxApp : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        DojoLogger.setDefault(androidLogger)
        container = AppContainer(this)
    }

    /**
     * The getter reads container, so WorkManager must not ask for it before onCreate has run, or
     * the lateinit access throws.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(container.workerFactory)
            .build()
}
