package com.renvinia.javamobile.android.movies

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * The host runs a service the app starts, as a device does: Robolectric only records startService, so a
 * bind without BIND_AUTO_CREATE (the main screen's bind to the sync service it started) would never
 * connect. Here a started service is created and kept, through the host's own bind, until stopService;
 * the app's binds reach it. Used with robolectric.bindRealServices.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class StartedServicesRun : ShadowContextImpl() {

    @Implementation
    override fun startService(service: Intent): ComponentName? {
        val name = super.startService(service)
        val component = service.component
        if (component != null && component !in running) {
            val keep = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {}
                override fun onServiceDisconnected(name: ComponentName?) {}
            }
            running[component] = keep
            RuntimeEnvironment.getApplication().bindService(Intent(service), keep, Context.BIND_AUTO_CREATE)
        }
        return name
    }

    @Implementation
    override fun stopService(name: Intent): Boolean {
        name.component?.let { running.remove(it) }?.let { RuntimeEnvironment.getApplication().unbindService(it) }
        return super.stopService(name)
    }

    companion object {
        /** The services running in each application (a test starts a new one, with none running). */
        private val runningIn = java.util.WeakHashMap<Context, HashMap<ComponentName, ServiceConnection>>()
        private val running get() = runningIn.getOrPut(RuntimeEnvironment.getApplication()) { HashMap() }
    }
}
