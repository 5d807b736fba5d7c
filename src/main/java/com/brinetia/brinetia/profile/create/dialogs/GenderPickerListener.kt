package com.brinetia.brinetia.profile.create.dialogs

/**
 * Host of GenderPickerDialogFragment. Genders: 1 male, 2 female, 3 other.
 */
interface GenderPickerListener {
    fun setGender(gender: Int)
    fun cancelGender()
}
