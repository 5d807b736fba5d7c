/*
 * Turns GamePickerManager's games into a flat list for a RecyclerView: one header carrying the
 * minimum pick count, then rows of up to three games. The list is built once in the constructor,
 * so games parsed later do not appear in an existing adapter. Categories come in alphabetical key
 * order. Each row records its category so that binding can mark where a new category begins. The
 * adapter's onSkip and onSelect callbacks are passed into holders when they are created.
 */
package com.brinetia.brinetia.gamepicker

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class GamePickerAdapter: RecyclerView.Adapter<SimpleViewHolder<GamePickerManager.GamePickerItem>>() {
    var onSkip: (() -> Unit)? = null
    var onSelect: (() -> Unit)? = null

    private val mItems = mutableListOf<GamePickerManager.GamePickerItem>()

    init {

        GamePickerManager.minimumPick.let { numberOfPicks ->
            /* Set required picks */
            mItems.add(GamePickerManager.GamePickerHeader(numberOfPicks))

            GamePickerManager.gamesByCategory.let { gamesByCategory: Map<String, List<Game>> ->
                /* Categories in sorted order, each split into rows of three games */
                gamesByCategory.keys.toMutableList().apply { sort() }
                    .forEach { string ->
                        gamesByCategory[string]
                            ?.let { subList ->
                                val numberOfRows = (subList.size + 2) / 3

                                // Rows are counted by rounding up the division by three. For
                                // example, 7 games give (7+2)/3 = 3 rows starting at indexes 0, 3
                                // and 6, and the last row holds one game and two nulls.
                                for (i in 0 until numberOfRows) {
                                    val posI = i * 3

                                    // The category comes from the first game's own category field,
                                    // not from the lowercased map key. Each list holds at least
                                    // one game, so index 0 exists.
                                    mItems.add(
                                        GamePickerManager.GamePickerRow(
                                            subList[0].category,
                                            subList.getOrNull(posI),
                                            subList.getOrNull(posI + 1),
                                            subList.getOrNull(posI + 2)
                                        )
                                    )
                                }

                            }
                    }

            }
        }
    }

    override fun getItemCount() =  mItems.size

    /**
     * Only the header gets HEADER_TYPE; every other item is a game row.
     */
    override fun getItemViewType(position: Int) = if (mItems[position] is GamePickerManager.GamePickerHeader){
        HEADER_TYPE
    } else {
        GAME_ROW_TYPE
    }

    override fun onBindViewHolder(viewHolder: SimpleViewHolder<GamePickerManager.GamePickerItem>, i: Int){
        val listItem = mItems[i] as? GamePickerManager.GamePickerRow
        // nextItem holds the item before position i. At position 1 that item is the header, so the
        // cast gives null and the first row always starts a category.
        val nextItem = mItems.getOrNull(i-1) as? GamePickerManager.GamePickerRow

        if (listItem != null){
            /* A row starts a new category when the previous row has a different one */
            (viewHolder as? GamePickerRowHolder)
                ?.onBind(listItem, listItem.category != nextItem?.category)
        } else {
            /* Set required picks */
            viewHolder.onBind(mItems[i])
        }
    }

    /**
     * Each holder copies the adapter's callback value at creation time, so it keeps whatever
     * onSkip or onSelect held at that moment.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SimpleViewHolder<GamePickerManager.GamePickerItem> =
        // create a new view
        when (viewType){
            HEADER_TYPE -> GamePickerHeaderHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.header_game_picker, viewGroup, false)).apply { this.onSkip = this@GamePickerAdapter.onSkip }
            else -> GamePickerRowHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.row_game_picker, viewGroup, false)).apply { onSelect = this@GamePickerAdapter.onSelect }
        }

    /**
     * Row holders are given onRecycle before reuse; header holders need nothing here.
     */
    override fun onViewRecycled(holder: SimpleViewHolder<GamePickerManager.GamePickerItem>) {
        super.onViewRecycled(holder)
        (holder as? GamePickerRowHolder)?.onRecycle()
    }

    companion object {
        private const val HEADER_TYPE = 0
        private const val GAME_ROW_TYPE = 1
    }
}
