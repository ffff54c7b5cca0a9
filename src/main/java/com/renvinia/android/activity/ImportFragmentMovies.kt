/*
 * Supplies the movies parser configs and the delete-database fragment class that the base
 * ImportFragment asks for through these overrides.
 */
package com.renvinia.android.activity

import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.CollectibleParserConfigMovies
import com.renvinia.android.LookUpItemParserConfigMovies
import com.renvinia.android.fragment.DeleteDatabaseWorkFragment
import com.renvinia.android.fragment.ImportFragment
import com.renvinia.android.roboguice.CollectibleParserConfigInterface
import com.renvinia.android.roboguice.LookUpItemParserConfigInterface

class ImportFragmentMovies : ImportFragment() {
    override fun getLookUpItemParserConfigInterface(): LookUpItemParserConfigInterface? {
        return LookUpItemParserConfigMovies()
    }

    /**
     * Returns the base DeleteDatabaseWorkFragment class itself rather than a movies subclass.
     */
    override fun getDeleteDatabaseWorkFragmentClass(): Class<out DeleteDatabaseWorkFragment?> {
        return DeleteDatabaseWorkFragment::class.java
    }

    /**
     * Builds a new config on each call, using the database from CLZApplicationMovies.getInstance()
     * at that moment.
     */
    override fun getCollectibleConfigProvider(): CollectibleParserConfigInterface? {
        return CollectibleParserConfigMovies(CLZApplicationMovies.getInstance().database)
    }
}
