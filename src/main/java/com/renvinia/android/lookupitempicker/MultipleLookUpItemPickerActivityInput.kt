package com.renvinia.android.lookupitempicker

import com.renvinia.android.pojo.ManagePickListInfo

/**
 * Launch input of MultipleLookUpItemPickerActivity.Contract: the pick list to pick from and the
 * field's current values, if any.
 */
class MultipleLookUpItemPickerActivityInput(
    val pickListInfo: ManagePickListInfo,
    val preselectedValues: List<String>?
)
