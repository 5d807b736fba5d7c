/*
 * Declares GIF support to the keyboard for this text field. When the keyboard commits content, the
 * field hides the keyboard and opens the in-app GIF picker, handing it onGifSelected.
 */
package com.brinetia.brinetia.chat.chatviews

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import com.giphy.sdk.core.models.Media
import com.brinetia.common.text.BrinetiaEditText
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.utils.Keyboard

class GifEditText : BrinetiaEditText {

  /**
   * Passed to the GIF picker as its selection handler; while it is null, committed keyboard
   * content opens nothing.
   */
  var onGifSelected: ((media: Media?) -> Unit)? = null

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

  override fun onCreateInputConnection(editorInfo: EditorInfo): InputConnection? {
    val ic = super.onCreateInputConnection(editorInfo) ?: return null
    val mimeTypes = arrayOf("image/gif")
    // Declaring image/gif lets keyboards offer GIF content for this field.
    EditorInfoCompat.setContentMimeTypes(editorInfo, mimeTypes)
    // Content committed from the keyboard opens the in-app GIF picker instead
    val callback = InputConnectionCompat.OnCommitContentListener { _, _, _ ->
      onGifSelected?.let {
        Keyboard.hideKeyboard(context)
        // The view's context must be a BrinetiaActivity, or this cast throws.
        Keyboard.showGifSelection(context as BrinetiaActivity, it)
      }
      // Returning true reports the content as handled, even when onGifSelected is null and nothing
      // opens.
      true
    }
    return InputConnectionCompat.createWrapper(ic, editorInfo, callback)
  }
}
