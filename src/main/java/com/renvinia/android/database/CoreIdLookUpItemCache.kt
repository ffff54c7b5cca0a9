/*
 * Caches lookup items per class under two keys, a core item id and a display name, so an item can
 * be found by either. put stores an item under each key only when that key is usable: an id above
 * zero or a non-empty name. get tries the id first and falls back to the name when the id is not
 * positive or has no entry.
 */
package com.renvinia.android.database

class CoreIdLookUpItemCache
{
    private val displayNameMap: MutableMap<Class<*>?, MutableMap<String?, Any?>?> = HashMap<Class<*>?, MutableMap<String?, Any?>?>()
    private val coreIdMap: MutableMap<Class<*>?, MutableMap<Int?, Any?>?> = HashMap<Class<*>?, MutableMap<Int?, Any?>?>()

    fun <T> put(lookupItemClass: Class<T>, item: T, coreItemId: Int, name: String)
    {
        if (coreItemId > 0)
        {
            var map = coreIdMap.get(lookupItemClass)
            if (map == null)
            {
                map = HashMap<Int?, Any?>()
                coreIdMap.put(lookupItemClass, map)
            }

            // A later put with the same class and id replaces the earlier item.
            map[coreItemId] = item as Any
        }

        if (name.length > 0)
        {
            var map = displayNameMap.get(lookupItemClass)
            if (map == null)
            {
                map = HashMap<String?, Any?>()
                displayNameMap.put(lookupItemClass, map)
            }

            map.put(name, item as Any)
        }
    }

    operator fun <T : Any> get(lookupItemClass: Class<T>, coreItemId: Int, name: String): T?
    {
        var item: T? = null
        if (coreItemId > 0)
        {
            val map: MutableMap<Int?, Any?>? = coreIdMap.get(lookupItemClass)
            // The cast relies on put storing only items of the class used as the key.
            item = if(map == null) null else map.get(coreItemId) as T?
        }
        if (item == null)
        {
            val map = displayNameMap.get(lookupItemClass)
            // An empty name finds nothing, since put never stores one.
            item = if(map == null) null else map.get(name) as T?
        }
        return item
    }
}
