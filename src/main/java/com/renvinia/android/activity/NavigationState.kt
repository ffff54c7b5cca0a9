/*
 * Holds an immutable path of navigation steps. Each method returns a new state and leaves the
 * receiver unchanged. Appending adds either a chosen folder item or an all-selected step at the
 * end.
 */
package com.renvinia.android.activity

import com.renvinia.android.folder.FolderItemStub

data class NavigationState(val navigationSteps: List<NavigationStep>) {

    fun stateWithAppendedChosenFolderItem(selectedFolderItem: FolderItemStub): NavigationState {
        val copy = mutableListOf<NavigationStep>()
        copy.addAll(this.navigationSteps)
        copy.add(NavigationStep(selectedFolderItem, false))
        return NavigationState(copy)
    }

    fun stateWithAppendedAllSelected(): NavigationState {
        val copy = mutableListOf<NavigationStep>()
        copy.addAll(this.navigationSteps)
        copy.add(NavigationStep(null, true))
        return NavigationState(copy)
    }

    /**
     * For example, with three steps, maxSteps 2 keeps the first two, and a value of 5 keeps all
     * three.
     */
    fun stateWithMaxSteps(maxSteps: Int): NavigationState {
        return NavigationState(this.navigationSteps.take(maxSteps))
    }

    fun stateWithLastStepDropped(): NavigationState {
        return if (this.navigationSteps.isEmpty()) {
			this
		} else {
			NavigationState(this.navigationSteps.dropLast(1))
		}
    }

    companion object {
        val empty: NavigationState
            get() = NavigationState(listOf())
    }
}
