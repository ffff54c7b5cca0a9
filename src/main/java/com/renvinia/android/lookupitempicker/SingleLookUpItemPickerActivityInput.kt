package com.renvinia.android.lookupitempicker

import com.renvinia.android.pojo.ManagePickListInfo

/**
 * Launch input of SingleLookUpItemPickerActivity.Contract: the pick list to pick from and the
 * field's current value, if any.
 */
class SingleLookUpItemPickerActivityInput(
    val pickListInfo: ManagePickListInfo,
    val preselectedValue: String?
)
