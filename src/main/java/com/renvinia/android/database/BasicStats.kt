/*
 * Holds a name with its collectible count and provides standardSorting, a chain that orders by
 * count and then by normalizedSortName.
 */
package com.renvinia.android.database

import com.renvinia.AlphaNumComparator
import com.renvinia.ComparatorChain

class BasicStats(val name: String, val normalizedSortName: String?, val numCollectibles: Int)
{
    companion object
    {
        private val alphaNumComparator = AlphaNumComparator()

        // Subtracting in reverse order sorts descending: comparing counts 5 and 3 gives 3 - 5 =
        // -2, so 5 comes first.
        private val numCollectiblesComparator = Comparator<BasicStats> { basicStats: BasicStats, basicStats2: BasicStats ->
            basicStats2.numCollectibles - basicStats.numCollectibles
        }

        private val sortNameComparator = Comparator<BasicStats> { basicStats: BasicStats?, basicStats2: BasicStats? ->
            alphaNumComparator.compare(basicStats?.normalizedSortName, basicStats2?.normalizedSortName)
        }

        // Built on first access; ties on count fall through to the alphanumeric name comparison.
        val standardSorting by lazy {
            ComparatorChain<BasicStats>().apply {
                addComparator(numCollectiblesComparator)
                addComparator(sortNameComparator)
            }
        }
    }
}
