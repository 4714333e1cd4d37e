package com.pridenix.ltzapis

import android.app.Application
import androidx.work.Configuration

// Приложение: WorkManager поднимается по первому запросу с настройками отсюда
// (провайдер инициализации из манифеста AAR здесь не подключается).
class LtApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
