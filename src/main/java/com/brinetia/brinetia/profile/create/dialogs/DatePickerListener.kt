package com.brinetia.brinetia.profile.create.dialogs

/**
 * Host of DatePickerDialogFragment. The month is 0-11.
 */
interface DatePickerListener {
    fun setDate(day: Int, month: Int, year: Int)
    fun cancelDate()
}
