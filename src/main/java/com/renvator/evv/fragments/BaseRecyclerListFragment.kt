package com.renvator.evv.fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.MainThread
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renvator.core.kotlin.presentation.BaseRecyclerAdapter
import com.renvator.core.kotlin.presentation.FetchableAdapter
import com.renvator.evv.R
import com.renvator.evv.extensions.isSessionExpired
import com.renvator.evv.models.ErrorResult

/**
 * Base class to facilitate the loading of a loading [BaseRecyclerAdapter].
 */
open class BaseRecyclerListFragment : BaseFragment() {
    lateinit var listView: RecyclerView private set
    private var loadingIndicator: View? = null
    private var emptyText: TextView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var baseAdapter: BaseRecyclerAdapter<*, *>? = null
    var emptyMessage: String? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        val v = inflater.inflate(layoutId, container, false)
        // Runs before any child view is looked up, so subclasses get the freshly inflated root.
        onInflatedView(v)
        // Every layout from layoutId must contain a RecyclerView with id android.R.id.list, since
        // listView cannot be null; the swipe, empty and loading views are optional.
        listView = v.findViewById(android.R.id.list)
        swipeRefresh = v.findViewById(R.id.swipeRefresh)
        emptyText = v.findViewById(android.R.id.empty)
        loadingIndicator = v.findViewById(R.id.loading)
        onCustomizeListView(inflater, listView)
        swipeRefresh?.apply {
            setOnRefreshListener { onRefreshRequested() }
            setColorSchemeResources(R.color.colorAccent)
        }
        return v
    }

    protected open fun onRefreshRequested() {
        baseAdapter?.refresh()
    }

    /**
     * Loads the recyclerView with the given [BaseRecyclerAdapter].
     */
    protected fun loadAdapter(adapter: BaseRecyclerAdapter<*, *>?) {
        baseAdapter = adapter
        listView.adapter = adapter
        adapter?.apply {
            context = requireContext()
            setFetchingListener(object : FetchableAdapter.FetchingListener {
                override fun onCompleteFetch() {
                    this@BaseRecyclerListFragment.onCompleteFetch()
                }

                override fun onBeginFetch() {
                    this@BaseRecyclerListFragment.onBeginFetch()
                }

                override fun hasException(ex: Exception) {
                    this@BaseRecyclerListFragment.onHasException(ex)
                }
            })
            // Brings the new adapter's state onto the views: show loading if a fetch is already
            // running, start one if there is no data and more can be loaded, otherwise render the
            // current result.
            if (isFetching) onBeginFetch()
            else if (empty && canNext) fetch()
            else onCompleteFetch()
        }
    }


    /**
     * Listener on the [BaseRecyclerAdapter] for what to do when an exception is encountered.
     * Broadcasts whether the exception means the session has expired.
     */
    protected fun onHasException(e: Exception) {
        // The adapter may report an error after the fragment has detached, and requireActivity
        // would then throw.
        if (activity != null) {
            val intent = Intent("com.renvator.evv.v2.action.sessionExpiredEvent")
            intent.putExtra("isSessionExpired", e.isSessionExpired())
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
        }
    }

    /**
     * Listener on the [BaseRecyclerAdapter] for what to do when it is fetching the data.
     */
    protected open fun onBeginFetch() {
        // Views are left untouched once the fragment is destroyed.
        if (isDestroyed()) {
            return
        }
        loadingIndicator?.visibility = View.VISIBLE
        emptyText?.visibility = View.GONE
        swipeRefresh?.isRefreshing = true
    }

    /**
     * Listener on the [BaseRecyclerAdapter] for what to do when it has finished fetching the data.
     */
    protected open fun onCompleteFetch() {
        if (isDestroyed()) {
            return
        }
        swipeRefresh?.isRefreshing = false
        loadingIndicator?.visibility = View.GONE
        // The adapter must already be set through loadAdapter before this runs.
        val adapter = baseAdapter!!
        emptyText?.apply {
            var message: CharSequence = ""
            // An error with no data shows the common error plus the default empty text; an error
            // while data is present leaves the text blank.
            if (adapter.currentException != null && adapter.empty) {
                ErrorResult.makeCommonError(requireActivity(), adapter.currentException!!)
                message = getString(R.string.text_empty_message)
            } else if (adapter.empty) {
                // A custom emptyMessage is used only when it is non-empty; otherwise the default
                // text is shown.
                message = if (emptyMessage != null && emptyMessage!!.isNotEmpty()) {
                    emptyMessage!!
                } else {
                    getString(R.string.text_empty_message)
                }
            }
            text = message
            // A blank message hides the empty view, so a list with data shows no text.
            visibility = if (TextUtils.isEmpty(message)) View.GONE else View.VISIBLE
        }
        // An adapter that is still empty is asked to fetch again after each completion.
        if (adapter.empty) {
            adapter.fetch()
        }
    }

    /**
     * For subclasses to override the default layout.
     * Defaults to [R.layout.fetchable_recycler_view].
     */
    @get:LayoutRes
    protected open val layoutId: Int
        get() = R.layout.fetchable_recycler_view

    /**
     * For subclasses to notify when the view instantiates from [Fragment.onCreateView].
     */
    protected open fun onInflatedView(view: View) {}

    /**
     * For subclasses to customize the listView before passing the data to it.
     */
    @MainThread
    protected open fun onCustomizeListView(inflater: LayoutInflater, listView: RecyclerView?) {}
}
