/*
 * Shows a purchase history in a RecyclerView, newest first, with a date header row before each run
 * of purchases that share a date. setItems sorts the list, inserts PurchaseDate header entries and
 * redraws everything; getItemViewType and onCreateViewHolder then pair headers with DateHolder and
 * every other entry with PurchaseViewHolder. Each purchase row picks its images, status text and
 * dimming from the purchase's kind and approval state. Tapping a row opens the avatar screen, a
 * pending-approval dialog or the details screen, in that order of precedence.
 */
package com.brinetia.brinetia.purchase

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.avatars.AvatarActivity
import com.brinetia.brinetia.chat.chattiles.DateHolder
import com.brinetia.brinetia.dialogs.GenericDialog
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.extensions.createTintedDrawable
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class PurchaseAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the sorted list with the header entries already inserted, so positions line up with
     * rows.
     */
    private var _items: List<Purchase> = arrayListOf()
    val items: List<Purchase> get() = _items

    override fun getItemCount(): Int = items.size

    /**
     * PurchaseDate is tested before Purchase because it is a subclass and would otherwise match
     * the Purchase branch.
     */
    override fun getItemViewType(position: Int): Int = when(items[position]) {
        is PurchaseDate -> DATE_TYPE
        is Purchase -> PURCHASE_TYPE
        else -> NONE_TYPE
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is DateHolder -> holder.onBind(items[position])
            is PurchaseAdapter.PurchaseViewHolder -> holder.onBind(items[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            // Any view type other than DATE_TYPE, NONE_TYPE included, gets a purchase row.
            DATE_TYPE -> DateHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_date_with_underline, parent, false))
            else -> PurchaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_purchase, parent, false))
        }
    }

    fun setItems(items: List<Purchase>) {
        _items = sortAndAddDates(items)
        // The whole list is replaced, so every visible row is rebound.
        notifyDataSetChanged()
    }

    // Sorts newest first and inserts a date header before each new date
    fun sortAndAddDates(items: List<Purchase>): List<Purchase> {
        val list = arrayListOf<Purchase>()
        var previous: Purchase? = null
        // Example: purchases on dates A, A, B give header(A), A, A, header(B), B. Each header
        // takes its first item's ts, so it shows that item's date.
        for (item in items.sortedByDescending { it.ts }) {
            // previous always holds the last input item, never an inserted header. If the input
            // itself contains a PurchaseDate, no header is added for the item after it.
            if (previous == null || previous !is PurchaseDate && previous?.date != item.date) {
                list.add(PurchaseDate(item.ts))
            }
            list.add(item)
            previous = item
        }
        return list
    }

    open class PurchaseViewHolder(val view: View) : SimpleViewHolder<Purchase>(view) {
        /**
         * Every view may be absent from the inflated layout, so each is used through safe calls.
         */
        val contents = view.findViewById(R.id.contents) as ShrinkableConstraintLayout?
        val time = view.findViewById<TextView>(R.id.purchase_time)
        val info = view.findViewById<TextView>(R.id.purchase_info)
        val title = view.findViewById<TextView>(R.id.reward_title)
        val smallImage = view.findViewById<ImageView>(R.id.reward_image)
        val mainImage = view.findViewById<ImageView>(R.id.reward_background)
        val detailsButton: View? = view.findViewById(R.id.details_button)

        init {
            contents?.setOnClickListener {
                // The item is read from mItem when the click happens, not when the listener is
                // set.
                mItem?.let {
                    when {
                        // Avatar purchases go to the avatar screen even when approval is pending.
                        it.isAvatar -> {
                            view.context.startActivity(Intent(view.context, AvatarActivity::class.java)
                                    .putExtra("to_avatar", it.cellImgUrl))
                            (view.context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
                        }
                        it.approvalPending() -> {
                            // Custom purchases supply their own dialog texts; all others use the
                            // fixed string resources.
                            val dialog: GenericDialog = if (it is CustomPurchase) {
                                SimpleDialog(
                                    view.context,
                                    "PURCHASE_PENDING",
                                    it.dialogTitle,
                                    it.dialogBody,
                                    view.context.getString(R.string.purchase_pending_dialog_positive)
                                )
                            } else {
                                SimpleDialog(
                                    view.context,
                                    "PURCHASE_PENDING",
                                    R.string.purchase_pending_dialog_title,
                                    R.string.purchase_pending_dialog_body,
                                    R.string.purchase_pending_dialog_positive
                                )
                            }
                            dialog.show()
                        }
                        else -> {
                            // The purchase is passed whole as an extra, so Purchase has to be
                            // Parcelable or Serializable.
                            view.context.startActivity(Intent(view.context, PurchaseDetails::class.java)
                                    .putExtra("com.brinetia.brinetia.PURCHASE_DETAILS", it))
                            (view.context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
                        }
                    }
                }
            }
            contents?.setDimOff(true)
        }

        override fun onBind(item: Purchase) {
            super.onBind(item)
            // A custom purchase falls back to the plain title when it has no listTitle.
            title?.text = (item as? CustomPurchase)?.listTitle ?: item.title
            if(item.isAvatar || item is CustomPurchase) {
                // Avatar and custom purchases show their image small, over a blank background
                // tinted with the item's colour.
                smallImage?.let { smallImage ->
                    smallImage.setImageDrawable(null)
                    ImageHelper.displayImageFromUrl(item.cellImgUrl, smallImage)
                }
                mainImage?.let {
                    it.setImageDrawable(it.context.createTintedDrawable(R.drawable.reward_background_blank, item.getColor(it.context)))
                }
            }
            else {
                smallImage?.setImageDrawable(null)
                mainImage?.let {
                    it.setImageDrawable(null)
                    ImageHelper.displayImageFromUrl(item.cellImgUrl, it)
                }
            }
            time?.text = item.getTime(view.context)
            // A rejected custom purchase shows the rejected status instead of its own description.
            if(item is CustomPurchase && !item.rejected()) {
                info?.text = item.listDescription
            } else {
                // Status precedence: avatar, then approved, then rejected, otherwise pending.
                info?.text = when {
                    item.isAvatar -> view.context.getString(R.string.purchase_avatar)
                    item.approved() -> view.context.getString(R.string.purchase_approved)
                    item.rejected() -> view.context.getString(R.string.purchase_rejected)
                    else -> view.context.getString(R.string.purchase_pending)
                }
            }

            if(item.approvalPending()) {
                // Pending purchases are drawn at half opacity and lose their details button.
                contents?.alpha = PENDING_ALPHA
                detailsButton?.visibility = View.GONE
            } else {
                contents?.alpha = FULL_ALPHA
                detailsButton?.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        private const val NONE_TYPE = 0
        private const val DATE_TYPE = 1
        private const val PURCHASE_TYPE = 2

        private const val PENDING_ALPHA = 0.5f
        private const val FULL_ALPHA = 1f
    }
}
