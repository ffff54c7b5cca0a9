/*
 * Defines the two per-field update policies with their stored ids and decides whether a local
 * field should take an incoming value. The shouldUpdate overloads reduce String, Int and
 * BigDecimal values to an emptiness flag and share one rule: additions fill only empty fields,
 * while updates overwrite always under REPLACE and only empty fields under UPDATE_IF_EMPTY.
 */
package com.renvinia.android.database

import com.renvinia.android.entity.Collectible.UpdateFromCoreType
import java.io.File
import java.math.BigDecimal

enum class CoreUpdateSetting(val id: Int, val title: String)
{
    UPDATE_IF_EMPTY(2, "Update if empty"),
    REPLACE(3, "Replace");

    companion object {
        val ordered = listOf(UPDATE_IF_EMPTY, REPLACE)

        val default = UPDATE_IF_EMPTY

        fun settingForId(id: Int): CoreUpdateSetting
        {
            // An unknown id, such as 1, falls back to UPDATE_IF_EMPTY.
            return ordered.firstOrNull { it.id == id } ?: default
        }

        @JvmStatic
        fun shouldUpdate(updateType: UpdateFromCoreType, setting: CoreUpdateSetting, localEmpty: Boolean): Boolean
        {
            return when (updateType)
            {
                UpdateFromCoreType.ADD_FROM_CORE,
                UpdateFromCoreType.ADD_FROM_SYNC -> localEmpty
                // For example, UPDATE_FROM_CORE with UPDATE_IF_EMPTY and a local value of "abc"
                // returns false.
                UpdateFromCoreType.UPDATE_FROM_CORE -> setting == REPLACE || (setting == UPDATE_IF_EMPTY && localEmpty)
            }
        }

        @JvmStatic
        fun shouldUpdate(updateType: UpdateFromCoreType, setting: CoreUpdateSetting, localValue: String?): Boolean {
            // Blank strings such as "  " count as empty as well as null.
            return shouldUpdate(updateType, setting, localValue.isNullOrBlank())
        }

        @JvmStatic
        fun shouldUpdate(updateType: UpdateFromCoreType, setting: CoreUpdateSetting, localValue: Int): Boolean {
            // Zero counts as empty, so a stored 0 can be overwritten.
            return shouldUpdate(updateType, setting, localValue == 0)
        }

        @JvmStatic
        fun shouldUpdate(updateType: UpdateFromCoreType, setting: CoreUpdateSetting, localValue: BigDecimal?): Boolean
        {
            // BigDecimal.equals compares scale, so signum is used and 0.00 is treated as empty.
            return shouldUpdate(updateType, setting, localValue == null || localValue.signum() == 0)
        }

        @JvmStatic
        fun shouldUpdateCover(setting: CoreUpdateSetting, coverPath: String?): Boolean
        {
            // A cover also counts as empty when its path is set but the file no longer exists on
            // disk.
            val empty = coverPath.isNullOrBlank() || !File(coverPath).exists()
            return setting == REPLACE || setting == UPDATE_IF_EMPTY && empty
        }
    }
}
