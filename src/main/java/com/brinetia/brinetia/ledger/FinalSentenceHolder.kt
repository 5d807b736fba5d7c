/*
 * Holds the message TextView of a sentence row and sets its text on bind; if the inflated layout
 * lacks that view, binding does nothing.
 */
package com.brinetia.brinetia.ledger

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R

class FinalSentenceHolder(view: View) : RecyclerView.ViewHolder(view) {

    val message: TextView? = view.findViewById(R.id.message)

    fun onBind(text : CharSequence?){
        this.message?.text = text
    }
}
