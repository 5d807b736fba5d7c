package com.brinetia.brinetia.dialogs

import android.os.Bundle
import com.brinetia.brinetia.BrinetiaActivity

/**
 * Base of the activities shown as a full-screen dialog. Subclasses set their content in onCreate;
 * once it exists, [setUpButton] wires the dialog's acknowledge button.
 */
abstract class FullscreenDialogActivity : BrinetiaActivity() {

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        setUpButton()
    }

    // Sets up the acknowledge button of the dialog
    protected open fun setUpButton() {}
}
