/*
 * Shows categories as (id, name) pairs in a centred flexbox row and reports selection changes to a
 * single OnCategorySelectedListener. Categories are loaded from a menu resource or from CMS data.
 * Each load refills the shared list and runs initView again, which keeps the current category if
 * it is still listed and otherwise falls back to the first entry. A click goes through
 * handleCategoryChange, which highlights the item and notifies the listener only when the category
 * differs from the current one. The last saved selection lives in the companion object, so it
 * outlives any single instance.
 */
package com.altalin.vrsecardboard.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.altalin.contentdownloadplugin.models.within.CMSCategories
import com.altalin.vrsecardboard.R
import com.altalin.vrsecardboard.adapters.CategoryListAdapter
import org.jetbrains.anko.itemsSequence

class CategoryList : RecyclerView, CategoryListAdapter.OnItemClickedListener {

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView()
    }

    companion object {
        /**
         * Shared by all instances; setCategoriesCMS reads it to restore the selection that was
         * last saved with saveResult true.
         */
        private var _cachedCategory: Int? = null
    }

    interface OnCategorySelectedListener {
        fun onCategorySelected(category: Int, userClick: Boolean, refreshList: Boolean)
    }

    private var _currentCategory: Int? = null
    /**
     * This list object is handed to the adapter in initView, and later loads change it in place
     * before calling initView again.
     */
    private var categoryList: ArrayList<Pair<Int, String>> = arrayListOf()
    private var listener: OnCategorySelectedListener? = null
    private var adapter: CategoryListAdapter = CategoryListAdapter()

    /**
     * After this, the next initView finds no match for a null current category and picks the first
     * entry.
     */
    fun reset() {
        clear()
        _currentCategory = null
    }

    private fun clear() {
        adapter.clear()
    }

    private fun initView() {
        clear()
        setAdapter(adapter)
        adapter.setOnItemClickListener(this)
        adapter.setList(categoryList)

        val layoutManager: FlexboxLayoutManager = FlexboxLayoutManager(context)
        layoutManager.flexDirection = FlexDirection.ROW

        layoutManager.justifyContent = JustifyContent.CENTER
        this.layoutManager = layoutManager

        // For example, with [(0,"All"),(5,"Music")] and current 7, the current category becomes 0;
        // an empty list gives null and nothing is highlighted.
        if (categoryList.none { it.first == _currentCategory }) {
            _currentCategory = if (categoryList.isEmpty()) null else categoryList[0].first
        }
        if (_currentCategory != null) {
            // The category passed here equals _currentCategory, so reloadGrid is false and this
            // only highlights; the listener is reached through sendEvent.
            handleCategoryChange(_currentCategory!!, userClick = false, saveResult = false)
        }
    }

    fun selectCategory(category: Int, userClick: Boolean, saveResult: Boolean) {
        handleCategoryChange(category, userClick, saveResult)
    }

    fun sendEvent(userClick: Boolean) {
        // Always sends refreshList true whether or not the category changed, and sends nothing
        // when no category is current.
        sendEvent(_currentCategory, userClick, true)
    }

    private fun sendEvent(category: Int?, userClick: Boolean, refreshList: Boolean) {
        if (category != null) {
            val callback: OnCategorySelectedListener? = listener
            callback?.onCategorySelected(category, userClick, refreshList)
        }
    }

    fun setOnCategorySelectedListener(listener: OnCategorySelectedListener) {
        this.listener = listener
    }

    @SuppressLint("RestrictedApi")
    private fun setCategoriesMenuId(id: Int) {
        categoryList.clear()
        val dummyLayout: View = View.inflate(context, R.layout.category_group_layout, null)
        val menu = PopupMenu(context, dummyLayout).apply {
            inflate(id)
        }.menu

        menu.itemsSequence().forEach {
            // Ids are hash codes of the condensed titles, so items with equal condensed titles
            // share an id, and getCategoryName returns the first of them.
            categoryList.add(Pair(it.titleCondensed.hashCode(), it.title as String))
        }
        initView()
    }

    fun setCategoriesCMS(data: CMSCategories) {
        // Only a change in count drops the current selection; with the same count but different
        // ids, initView falls back to the first entry.
        if (data.display.count() != categoryList.count()) reset()
        categoryList.clear()
        data.display.forEach { id ->
            val name: String? = when (id) {
                0 -> resources.getString(R.string.all)
                -1 -> resources.getString(R.string.downloaded)
                else -> data.sparseCategories.get(id, null)?.let { it -> it.localizedTitle ?: it.title }
            }
            if (name != null) {
                categoryList.add(Pair(id, name))
            }
            // move back to persisted category
            if (_cachedCategory != null && _cachedCategory == id) {
                _currentCategory  = id
            }
        }
        initView()
    }

    override fun onItemClicked(position: Int) {
        handleCategoryChange(adapter.getCategoryForPosition(position), userClick = true, saveResult = true)
    }

    private fun handleCategoryChange(category: Int, userClick: Boolean, saveResult: Boolean) {
        // With current 5, a click on 5 only highlights; a click on 3 calls the listener with (3,
        // true, true).
        val reloadGrid = _currentCategory == null || category != _currentCategory
        // Without saveResult the highlight moves but the current category stays, so a repeat call
        // with the same category still counts as a change.
        if (saveResult) {
            _currentCategory = category
            _cachedCategory = _currentCategory
        }
        highlightCurrent(category)
        if (reloadGrid) {
            sendEvent(
                category = category,
                userClick = userClick,
                refreshList = reloadGrid
            )
        }
    }

    fun highlightCurrent(category: Int? = null) {
        if (category != null)
            adapter.setSelected(category)
    }

    /**
     * Gets the current category ID.
     * null if no category is selected
     */
    fun getCurrentCategory(): Int? {
        return _currentCategory
    }
    
    /**
     * Gets the category name.
     * null if no category with the given ID is in recyclerview
     */
    fun getCategoryName(categoryId: Int): String? {
        return categoryList.firstOrNull { it.first == categoryId }?.second
    }
}
