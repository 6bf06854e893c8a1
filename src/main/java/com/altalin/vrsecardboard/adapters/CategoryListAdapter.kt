/*
 * Backs a RecyclerView of categories built from (category id, title) pairs, highlights one
 * selected row and reports row clicks to a listener by position. setList and clear replace the
 * contents and redraw every row. setSelected maps a category id to a row through findCategoryItem,
 * then redraws so that onBindViewHolder applies the selected style to that row. Position lookups
 * return a sentinel instead of failing when the position is past the end.
 */
package com.altalin.vrsecardboard.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.altalin.vrsecardboard.R

class CategoryListAdapter : RecyclerView.Adapter<CategoryListViewHolder>() {

    // The item number selected. 0-indexed
    private var selectedItem = 0

    // Pairs of category id and category title
    private val lookupTable = arrayListOf<Pair<Int, String>>()

    interface OnItemClickedListener {
        fun onItemClicked(position: Int)
    }

    private var listener: OnItemClickedListener? = null

    /**
     * Copies array into adapter's array. No copy kept of `array`.
     * @param array List of Pair<category id, category title>
     */
    fun setList(array: List<Pair<Int, String>>) {
        // The caller's list is not kept; its pairs are copied in, so later changes to it do not
        // reach the adapter.
        lookupTable.clear()

        for (pair in array) {
            lookupTable.add(pair)
        }

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return lookupTable.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryListViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.category_list_item, parent, false /*attachToRoot*/)
        return CategoryListViewHolder(parent.context, view)
    }

    override fun onBindViewHolder(holder: CategoryListViewHolder, position: Int) {
        holder.text.setText(lookupTable[position].second)
        // Only the row whose index equals selectedItem gets the selected style; every other row is
        // reset to the plain style.
        holder.setSelected(selectedItem == position)
        holder.itemView.setOnClickListener {
            // The position is captured when the row is bound, and the adapter relies on full
            // refreshes to rebind it.
            listener?.onItemClicked(position)
        }
    }

    /**
     * @return Int.MIN_VALUE if position is out of range.
     */
    fun getCategoryForPosition(pos: Int): Int {
        // Any pos at or past itemCount yields Int.MIN_VALUE, so findCategoryItem can probe index
        // itemCount without throwing.
        return if( pos < itemCount) {
            lookupTable[pos].first
        } else Int.MIN_VALUE
    }

    fun getTitleForPosition(pos: Int): String? {
        return if( pos < itemCount) {
            lookupTable[pos].second
        } else null
    }

    /**
     * @return null if category not found
     */
    fun findCategoryItem(category: Int?): Int? {
        if (itemCount >= 0) {
            // The range is inclusive, so with 3 items it checks 0, 1, 2 and 3, and index 3 reads
            // the sentinel.
            for (item in 0..itemCount) {
                val categoryAtPos = getCategoryForPosition(item)
                // A null category never matches, so the result is null.
                if (category != null && categoryAtPos == category) {
                    return item
                }
            }
        }
        return null
    }

    fun setSelected(category: Int) {
        // An unknown category leaves the previous selection in place, but the rows are still
        // redrawn.
        findCategoryItem(category)?.let {
            selectedItem = it
        }
        notifyDataSetChanged()
    }

    /**
     * selectedItem is not reset, so the old index applies to whatever list is set next.
     */
    fun clear() {
        lookupTable.clear()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickedListener) {
        this.listener = listener
    }
}
