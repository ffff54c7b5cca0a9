/*
 * Builds each Collectible that ORMLite asks for through the given constructor, then hands it the
 * Database this factory was made with. Objects loaded through this factory therefore come back
 * already bound to that database.
 */
package com.renvinia.android

import com.renvinia.android.database.Database
import com.renvinia.android.entity.Collectible
import com.j256.ormlite.table.ObjectFactory

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

class CollectibleObjectFactory(val database: Database) : ObjectFactory<Collectible> {

    override fun createObject(construcor: Constructor<Collectible>, dataClass: Class<Collectible>): Collectible {
        var collectible: Collectible? = null
        try {
            collectible = construcor.newInstance()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        // If the constructor threw, the exception is only printed and collectible stays null, so
        // this line throws NullPointerException instead of returning.
        collectible!!.setDatabase(database)

        return collectible
    }
}
