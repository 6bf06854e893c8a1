/*
 * Holds the text view of one category row and restyles it as selected or unselected.
 */
package com.altalin.vrsecardboard.adapters

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.altalin.vrsecardboard.R
import com.altalin.vrsecardboard.util.FontUtil

class CategoryListViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

    val text: TextView = itemView.findViewById(R.id.categoryListItemText)
    fun setSelected(selected: Boolean) {
        val style = if (selected) R.style.categoryTextSelected else R.style.categoryMenuText
        // At SDK 23 and below, the overload that takes a Context is used.
        if (Build.VERSION.SDK_INT <= 23) {
            text.setTextAppearance(context, style)
        } else {
            text.setTextAppearance(style)
        }
        // The font is applied after the text appearance, so it holds whichever style was just set.
        FontUtil.applyFont(context.assets, FontUtil.Font.DEFAULT, text)
    }
}
