package com.brinobex.ppob

import android.app.Application
import com.brinobex.ppob.util.ProjectURls

/**
 * Its only startup work: ProjectURls gets the application context.
 */
class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ProjectURls.init(this)
    }
}
