/*
 * Provides a collapsible search box: tapping the search button expands an input container, fades
 * out the registered sibling views, shows the keyboard and attaches a text watcher. From then on,
 * every text change ranks items from a snapshot of data and sends their ids, best match first, to
 * the listener. Closing reverses the animations, detaches the watcher, clears the text and hides
 * the keyboard. The animation offsets are measured once in a pre-draw pass set up by initView, so
 * the open and close animations depend on that pass having run. Filter fields can be added or
 * removed while open, and the current query is then re-run.
 */
package com.altalin.vrsecardboard.ui

import android.animation.Animator
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import com.altalin.contentdownloadplugin.models.within.Content
import com.altalin.contentdownloadplugin.models.within.ContentObject
import com.altalin.vrsecardboard.R
import com.altalin.vrsecardboard.util.FontUtil
import com.altalin.vrsecardboard.util.ViewUtil
import com.altalin.vrsecardboard.util.enableRippleEffect

/**
 * Search box that filters [data] by the selected property filters and
 * reports the ids of matching items to the [Listener].
 */
class SearchInputView : FrameLayout, View.OnClickListener {

    // ****************************
    // Public
    // ****************************
    var listener : Listener? = null

    /**
     * Views faded out and set to GONE while search is open and restored on close; the list is read
     * at each toggle, so it may be changed at any time.
     */
    var viewsToHide : ArrayList<View> = ArrayList()

    /**
     * Properties checked by matchesQuery in list order; when empty, all three PROPERTY_FILTER
     * values are used in declaration order. Order matters because the first property that matches
     * decides an item's bucket.
     */
    var filters : ArrayList<PROPERTY_FILTER> = ArrayList()

    /**
     * Read only through _masterData, which copies it on first access.
     */
    var data : ArrayList<ContentObject>? = null

    // ****************************
    // Private
    // ****************************
    private var _state : STATE = STATE.CLOSED
    /**
     * The getter returns the stored copy once it is set, so replacing or changing data after the
     * first filter call has no effect on searches. It stays null while data is null, which makes
     * filter a no-op.
     */
    private var _masterData : ArrayList<ContentObject>? = null
        get() {
            if (field != null) {
                return field
            }

            // lazily snapshot the data on first use
            if (data != null) {
                // clone returns Any, hence the cast; the list is new but its elements are the same
                // objects as in data.
                field = data?.clone() as ArrayList<ContentObject>
            }

            return field
        }

    /**
     * Child views looked up from the inflated layout in initView; null until then.
     */
    private var _closeButton : ImageView? = null
    private var _searchButton : ImageView?= null
    private var _inputField : EditText? = null
    private var _inputFieldBg : ImageView? = null
    private var _searchInputContainer : FrameLayout? = null

    /**
     * Set to the container's measured width, so its horizontal scale grows from and shrinks to its
     * right edge.
     */
    private var _animInputContainerPivotX : Int? = 0
    /**
     * Shift that moves the search button from its resting place to the container's left edge,
     * inset by a small dp amount.
     */
    private var _animSearchButtonOpenTranslateX : Int? = 0
    /**
     * Scale that makes the button 70% of the container's height; for example, a 48px container and
     * a 24px button give 48 / 24 * 0.7 = 1.4. It stays 0 until the pre-draw pass runs.
     */
    private var _animSearchButtonOpenScaleXY : Float = 0f

    enum class PROPERTY_FILTER {
        TITLE,
        AUTHOR,
        KEYWORDS
    }

    private enum class STATE {
        CLOSED,
        OPEN
    }

    /**
     * Buckets in ranking order; filter concatenates the first four in this order and drops NONE.
     */
    enum class SEARCH_MATCH {
        TITLE_STARTS,
        TITLE,
        AUTHOR,
        KEYWORD,
        NONE
    }

    // ****************************
    // Constructors
    // ****************************
    constructor(context: Context) : super(context) {
        // Every constructor runs initView, so the child views exist however the view is created.
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView()
    }

    // ********************************************************
    // Init
    // ********************************************************
    private fun initView() {
        // Inflated without a parent and attached by addView at the end, so the layout's root
        // becomes this FrameLayout's only child.
        val rootView = View.inflate(context, R.layout.search_input_layout, null)

        val inputField = rootView.findViewById<EditText>(R.id.search_input_edit_text_field)
        FontUtil.applyFont(context.assets, FontUtil.Font.DEFAULT, inputField)

        // search button
        _searchButton = rootView.findViewById(R.id.search_input_search_button)
        _searchButton?.setOnClickListener(this)
        _searchButton?.visibility = View.VISIBLE
        _searchButton?.enableRippleEffect(borderless = true)

        // close button
        _closeButton = rootView.findViewById(R.id.search_input_close_button)
        _closeButton?.setOnClickListener(this)
        // INVISIBLE rather than GONE, so the close button keeps its layout space while hidden.
        _closeButton?.visibility = View.INVISIBLE
        _closeButton?.enableRippleEffect(borderless = true)

        // searchInputContainer
        _searchInputContainer = rootView.findViewById(R.id.search_input_container)
        // init values for animation
        _searchInputContainer?.viewTreeObserver?.addOnPreDrawListener(object: ViewTreeObserver.OnPreDrawListener {
            // Runs once before the first draw, when sizes are known. It hides the container only
            // after measuring it, and it removes itself so later frames do not overwrite the
            // values. Returning true lets that frame draw.
            override fun onPreDraw(): Boolean {
                _animInputContainerPivotX = _searchInputContainer!!.width
                val mio = ViewUtil.convertDpToPixels(6f, context)
                // Example: container left 100, button left 300, paddingStart 8 and mio 18 give 100
                // - 300 - 8 + 18 = -190, a shift to the left.
                _animSearchButtonOpenTranslateX = _searchInputContainer!!.left - _searchButton!!.left - _searchButton!!.paddingStart + mio
                _animSearchButtonOpenScaleXY = _searchInputContainer!!.height.toFloat() / _searchButton!!.height * 0.7f
                _searchInputContainer?.visibility = View.GONE
                _searchInputContainer?.viewTreeObserver?.removeOnPreDrawListener(this)
                return true
            }

        })

        // input field
        _inputField = rootView.findViewById(R.id.search_input_edit_text_field)

        addView(rootView)
    }

    // ****************************
    // Event Handlers
    // ****************************
    override fun onClick(view: View) {
        // Each button acts only when the state differs, so a second tap on search while open does
        // nothing.
        when(view.id) {
            R.id.search_input_search_button -> {
                if (_state != STATE.OPEN) {
                    openInputField()
                }
            }

            R.id.search_input_close_button -> {
                if (_state != STATE.CLOSED) {
                    closeInputField()
                }
            }
        }
    }

    // ********************************************************
    // Animate
    // ********************************************************
    private fun toggleCollidingViews(visible: Boolean, animate: Boolean = true) {
        val vis = if(visible) View.VISIBLE else View.GONE
        val alpha = if(visible) 1f else 0f
        // Hiding waits 50ms before fading; showing starts at once.
        val delay = if(visible) 0L else 50L

        for (v in viewsToHide) {
            if (animate) {
                runCollidingViewAnimation(v, vis, alpha, startDelay = delay)
            } else {
                v.visibility = vis
                v.alpha = alpha
            }
        }
    }

    private fun runCollidingViewAnimation(view: View, targetVisibility: Int, targetAlpha: Float, duration: Long = 100, startDelay: Long = 0L) {
        // When showing, the view is made visible first so the fade-in can be seen; when hiding,
        // visibility changes only at the end.
        if (targetVisibility == View.VISIBLE) {
            view.visibility = View.VISIBLE
        }
        view.animate()
            .alpha(targetAlpha)
            .setDuration(duration)
            .setStartDelay(startDelay)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                // When hiding, visibility is applied only at the end, so the view keeps its space
                // while it fades. If the animation is cancelled, only the alpha has moved and the
                // visibility is left as it was.
                override fun onAnimationEnd(animation: Animator?) {
                    view.visibility = targetVisibility
                    // ViewPropertyAnimator is shared per view, so the listener is cleared here to
                    // keep it from firing on that view's later animations.
                    view.animate().setListener(null)
                    view.clearAnimation()
                }

                override fun onAnimationCancel(animation: Animator?) {
                    view.animate().setListener(null)
                    view.clearAnimation()
                }

                override fun onAnimationStart(animation: Animator?) {
                }

            })
            .start()
    }

    /**
     * The container scales in from its right edge while fading in, the search button slides and
     * grows to sit at the container's left, and the close button fades in after 50ms.
     */
    private fun runOpenAnimation() {
        // searchInputContainer entrance
        _searchInputContainer?.alpha = 0f
        _searchInputContainer?.visibility = View.VISIBLE
        _searchInputContainer?.pivotX = _animInputContainerPivotX!!.toFloat()
        _searchInputContainer?.scaleX = 0f
        _searchInputContainer?.animate()
            ?.alpha(1f)
            ?.scaleX(1f)
            ?.start()

        // Search button exit
        _searchButton?.visibility = View.VISIBLE
        // There is no start() here; ViewPropertyAnimator starts pending changes on its own on the
        // next frame.
        _searchButton?.animate()
            ?.translationX(_animSearchButtonOpenTranslateX!!.toFloat())
            ?.scaleX(_animSearchButtonOpenScaleXY)
            ?.scaleY(_animSearchButtonOpenScaleXY)

        // Close button entrance
        _closeButton?.alpha = 0f
        _closeButton?.visibility = View.VISIBLE
        _closeButton?.animate()
            ?.alpha(1f)
            ?.setStartDelay(50L)
            ?.start()
    }

    /**
     * Reverses runOpenAnimation. The container becomes GONE and the close button INVISIBLE only
     * when their fades end.
     */
    private fun runCloseAnimation() {
        // searchInputContainer exit
        _searchInputContainer?.pivotX = _animInputContainerPivotX!!.toFloat()
        _searchInputContainer?.animate()
            ?.alpha(0f)
            ?.scaleX(0f)
            ?.withEndAction { _searchInputContainer?.visibility = View.GONE }
            ?.start()

        // Search button entrance
        _searchButton?.visibility = View.VISIBLE
        _searchButton?.animate()
            ?.setDuration(150L)
            ?.translationX(0f)
            ?.scaleX(1f)
            ?.scaleY(1f)


        // Close button exit
        _closeButton?.animate()
            ?.setStartDelay(0L)
            ?.setDuration(150)
            ?.alpha(0f)
            ?.withEndAction { _closeButton?.visibility = View.INVISIBLE }
            ?.start()
    }

    // ****************************
    // Public Interface
    // ****************************
    private fun openInputField(animate: Boolean = true) {
        // The listener can veto opening, in which case the state and views are left unchanged;
        // with no listener, opening always proceeds.
        if (listener != null && !listener!!.onOpen()) {
            return
        }

        _state = STATE.OPEN
        toggleCollidingViews(false, animate)

        if (animate) {
            runOpenAnimation()
        } else {
            _searchInputContainer?.visibility = View.INVISIBLE
            _closeButton?.visibility = View.INVISIBLE
            _searchButton?.visibility = View.VISIBLE
            _searchButton?.translationX = 0f
            _searchButton?.scaleX = 1f
            _searchButton?.scaleY = 1f
        }
        // Focus and keyboard come first. onSearchToggled(true) then sends an empty id list with
        // filterActive true, so the listener shows no results until the user types.
        toggleKeyboard(_inputField, true)
        onSearchToggled(true)

        // The watcher is added only on open and removed on close, so text changes are filtered
        // only while searching.
        _inputField?.addTextChangedListener(queryMonitor)
    }

    fun closeInputField(animate : Boolean = true) {
        // Public and unguarded: calling it while already closed still calls onClose and replays
        // the close animation.
        _state = STATE.CLOSED
        
        if (listener != null) {
            listener!!.onClose()
        }
        toggleCollidingViews(true, animate)

        if (animate) {
            runCloseAnimation()
        } else {
            _searchInputContainer?.visibility = View.INVISIBLE
            _closeButton?.visibility = View.INVISIBLE
            _searchButton?.visibility = View.VISIBLE
            _searchButton?.translationX = 0f
            _searchButton?.scaleX = 1f
            _searchButton?.scaleY = 1f
        }
       
        // The watcher is removed before the text is cleared, so clearing sends no filter results.
        _inputField?.removeTextChangedListener(queryMonitor)
        _inputField?.text?.clear()

        toggleKeyboard(_inputField, false)
        // With false, onSearchToggled sends nothing, so the listener learns of closing only
        // through onClose.
        onSearchToggled(false)
    }

    // ****************************
    // Helpers
    // ****************************
    private fun toggleKeyboard(focusedView : View?, visible : Boolean) {
        val keyboard = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (visible) {
            // Focus is requested first, because showSoftInput acts on the view that has focus.
            focusedView?.requestFocus()
            keyboard.showSoftInput(focusedView, InputMethodManager.SHOW_IMPLICIT)
        } else {
            focusedView?.clearFocus()
            keyboard.hideSoftInputFromWindow(focusedView?.windowToken, 0)
        }
    }

    // ****************************
    // Filtering
    // ****************************

    private val queryMonitor = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        // Runs on every edit, including deletions, so results always reflect the whole current
        // text.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val query = s.toString()
            filter(query)
        }
    }

    private fun filter(query : String) {
        // With no snapshot, it returns without notifying the listener.
        if (_masterData == null) {
            return
        }

        val filtered = ArrayList<Int>()
        val alphaMatches = ArrayList<Int>()

        var titleMatches  = ArrayList<Int>()
        var authorMatches = ArrayList<Int>()
        var keywordMatches = ArrayList<Int>()

        // An empty query skips matching, so an empty list is sent with filterActive still true.
        if (query.isNotEmpty()) {
            for (d in _masterData!!) {
                when(matchesQuery(query, d)) {
                    SEARCH_MATCH.TITLE_STARTS -> {
                        alphaMatches.add(d.id)
                    }
                    SEARCH_MATCH.TITLE -> {
                        titleMatches.add(d.id)
                    }
                    SEARCH_MATCH.KEYWORD -> {
                        keywordMatches.add(d.id)
                    }
                    SEARCH_MATCH.AUTHOR -> {
                        authorMatches.add(d.id)
                    }
                    SEARCH_MATCH.NONE -> {
                    }
                }
            }
        }

        // results ordered by match quality
        filtered.addAll(alphaMatches)
        // Example for query "sp": "Space Walk" (title starts), then "Inner Space" (title
        // contains), then an item by "Spencer", then one tagged "space"; within a bucket, items
        // keep snapshot order.
        filtered.addAll(titleMatches)
        filtered.addAll(authorMatches)
        filtered.addAll(keywordMatches)

        onDataFiltered(filtered)
    }

    /*
    * force filter using the search input content
    * */
    private fun forceFilter() {
        // Filter-field changes made while closed only update the list; the next open starts from
        // empty text anyway.
        if (_state != STATE.OPEN) {
            return
        }
        filter(_inputField?.text.toString())
    }

    fun getCurrentQuery() : String {
        return _inputField?.text.toString()
    }

    /**
     * Returns on the first hit, so each item lands in exactly one bucket. With filters [AUTHOR,
     * TITLE], an item whose author and title both match counts as AUTHOR. All comparisons ignore
     * case.
     */
    private fun matchesQuery(query: String, item: ContentObject) : SEARCH_MATCH {
        getPropertyFilters().forEach {
            when (it) {
                PROPERTY_FILTER.TITLE -> {
                    if (item.title.startsWith(query, true)) {
                        return SEARCH_MATCH.TITLE_STARTS
                    } else if (item.title.contains(query, true)){
                        return SEARCH_MATCH.TITLE
                    }
                }
                PROPERTY_FILTER.AUTHOR ->{
                    if (item.author.contains(query, true)) {
                        return SEARCH_MATCH.AUTHOR
                    }
                }
                PROPERTY_FILTER.KEYWORDS -> {
                    // Requires items to be Content when KEYWORDS is checked; a keyword containing
                    // the query anywhere counts as a match.
                    for (kw in (item as Content).keywords) {
                        if (kw.contains(query, true)) {
                            return SEARCH_MATCH.KEYWORD
                        }
                    }
                }
            }
        }

        return SEARCH_MATCH.NONE
    }

    //****************************************************

    private fun onSearchToggled(filterActive: Boolean) {
        if (filterActive) {
            // Only opening sends data here; see closeInputField for closing.
            listener?.onDataFiltered(ArrayList<Int>(), filterActive)
        }
    }

    private fun onDataFiltered(data : ArrayList<Int>, filterActive: Boolean = true) {
        listener?.onDataFiltered(data, filterActive)
    }

    /**
     * Returns the live filters list when it is non-empty, or a fresh list of all values otherwise.
     */
    private fun getPropertyFilters() : ArrayList<PROPERTY_FILTER> {
        return if (filters.isNotEmpty()) {
            filters
        } else {
            PROPERTY_FILTER.values().toCollection(ArrayList())
        }
    }

    fun addFilterField(field: PROPERTY_FILTER) {
        // Duplicates are ignored, and the query re-runs only when the list actually changes.
        if (!filters.contains(field)) {
            filters.add(field)
            forceFilter()
        }
    }

    fun removeFilterField(field: PROPERTY_FILTER) {
        // Removing the last field makes the list empty, which falls back to checking all
        // properties.
        if (filters.contains(field)) {
            filters.remove(field)
            forceFilter()
        }
    }

    fun isOpen() : Boolean {
        return _state == STATE.OPEN
    }

    /**
     * Returns true when the back press was consumed by closing the search, or false so the caller
     * can handle it.
     */
    fun onBackPressed() : Boolean {
        if (_state == STATE.OPEN) {
            closeInputField(true)
            return true
        }

        return false
    }

    // ****************************
    // Listeners
    // ****************************
    interface Listener {
        /*
        * search is about to open; return false to keep it closed
        * */
        fun onOpen() : Boolean

        /*
        * ids of the items matching the current query
        * */
        fun onDataFiltered(filteredData: ArrayList<Int>, filterActive: Boolean)
        /*
        * search is closed
        * */
        fun onClose()
    }
}
