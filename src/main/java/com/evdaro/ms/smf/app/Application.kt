package com.evdaro.ms.smf.app

/**
 * Base application class that exposes the DEG provider through [getSystemService].
 */
abstract class Application : android.app.Application() {
    /**
     * Only this one name is intercepted; every other service name goes to the platform lookup.
     */
    override fun getSystemService(name: String): Any? {
        if (SERVICE_DEG_PROVIDER == name ) {
            return this.degProvider
        }

        return super.getSystemService(name)
    }

    protected abstract val degProvider: DegNotificationListener

    companion object {
        const val SERVICE_DEG_PROVIDER: String = "smf_deg_provider"
    }
}
