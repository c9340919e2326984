/*
 * Base fragment that shows a BaseListAdapter in a ListView, with optional swipe-to-refresh plus a
 * loading footer and a message footer. onCreateView inflates the layout, finds the list and
 * refresh views, and pre-inflates both footers. A subclass then calls loadAdapter, which routes
 * the adapter's fetch events into onBeginFetch, onCompleteFetch and onHasException, so footers and
 * the refresh spinner follow each fetch. loadAdapter and retainAdapter use listView, so they must
 * run after onCreateView.
 */
package com.renvator.evv.fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renvator.core.kotlin.presentation.BaseListAdapter
import com.renvator.core.kotlin.presentation.FetchableAdapter
import com.renvator.evv.R
import com.renvator.evv.extensions.isSessionExpired
import com.renvator.evv.models.ErrorResult

/**
 * XML 주요코드
 *
 * <androidx.swiperefreshlayout.widget.SwipeRefreshLayout
android:id="@+id/swipeRefresh"
android:layout_width="match_parent"
android:layout_height="match_parent">

<ListView
android:id="@android:id/list"
android:layout_width="match_parent"
android:layout_height="match_parent"
android:divider="@null"/>
</androidx.swiperefreshlayout.widget.SwipeRefreshLayout>
 */
open class BaseListFragment<T> : BaseFragment() {

    /**
     * Null until loadAdapter; onCompleteFetch dereferences it with !! whenever the empty-text
     * footer exists.
     */
    private var baseAdapter: BaseListAdapter<T>? = null
    /**
     * Stays null when the layout has no R.id.swipeRefresh, and then every refresh step is skipped.
     */
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var loadingIndicator: View? = null
    private var emptyText: TextView? = null

    /**
     * Reading it before onCreateView throws UninitializedPropertyAccessException.
     */
    lateinit var listView: ListView
        private set

    /**
     * 주요 오버라이드 대상
     * 1. 프래그먼트 레이아웃 -> getLayoutId
     * 2. 예를 들어서 리스트뷰 헤더 풋터 등을 정의 할때 -> onCustomizeListView
     * 3. 인플레이트된 뷰 설정 -> onInflatedView
     */
    protected open fun onInflatedView(view: View) {
    }

    protected open fun onCustomizeListView(inflater: LayoutInflater, listView: ListView?) {}
    protected open fun getLayoutId(): Int = R.layout.fetchable_list_view


    /**
     * getLayoutId 레이아웃을 인플레이트하고
     * android.R.id.list 리스트뷰와 swipeRefresh 를 설정한다.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val body = inflater.inflate(getLayoutId(), container, false)
        onInflatedView(body)

        listView = body.findViewById(android.R.id.list)
        swipeRefresh = body.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Called before any adapter is attached or footer added, giving subclasses the first
        // chance to add headers or footers.
        onCustomizeListView(inflater, listView)
        swipeRefresh?.apply {
            this.setOnRefreshListener {
                onRefreshRequested()
            }
            setColorSchemeResources(R.color.colorAccent)
        }
        // The list is passed as parent only to get layout params; attachToRoot is false, so the
        // footers are added later on demand.
        loadingIndicator = inflater.inflate(R.layout.loading, listView as ViewGroup, false)
        emptyText = inflater.inflate(R.layout.empty_text, listView as ViewGroup, false) as TextView

        return body
    }

    protected open fun onRefreshRequested() {
        baseAdapter?.refresh()
    }


    /**
     * Adapter 를 리스트뷰에 장착하고
     * 비어 있으면 Adapter.fetch 메소드를 호출해서 리스트에 바인딩한다.
     */
    protected fun loadAdapter(adapter: BaseListAdapter<T>?) {
        baseAdapter = adapter
        listView.adapter = adapter
        baseAdapter?.apply {
            context = activity
            setFetchingListener(object : FetchableAdapter.FetchingListener {
                override fun hasException(e: Exception) {
                    this@BaseListFragment.onHasException(e)
                }

                override fun onBeginFetch() {
                    this@BaseListFragment.onBeginFetch()
                }

                override fun onCompleteFetch() {
                    this@BaseListFragment.onCompleteFetch()
                }
            })
            // Fetches only when the adapter is empty and can load more; otherwise completion runs
            // at once so the spinner, footers and empty message reflect the existing content.
            if (adapter!!.isEmpty && adapter.canNext) {
                fetch()
            } else {
                this@BaseListFragment.onCompleteFetch()
            }
        }
    }

    /**
     * SetRetainInstance 가 true 여야 사용가능하다.
     * 새로 바뀐 엑티비티에 setcontext
     * 이미 adapter 를 가지고 있으므로  listview 에 연결하면 끝난다!!
     */
    fun retainAdapter(): Boolean {
        // Throws unless the fragment is retained, since only then can an adapter survive into a
        // new activity.
        if (!retainInstance) throw UnsupportedOperationException("Unsupported retain adapter of fragment is not retained")
        if (baseAdapter != null) {
            baseAdapter!!.context = activity
            listView.adapter = baseAdapter
            onCompleteFetch()
        }
        // False tells the caller there was nothing to reattach.
        return baseAdapter != null
    }

    /**
     * Fetch exception
     */
    protected fun onHasException(e: Exception) {
        // Broadcast only while attached, because requireActivity would throw otherwise. Every
        // fetch exception is sent, flagged true only for an unauthorized HttpStatusException.
        if (null != activity) {
            val intent = Intent("com.renvator.evv.v2.action.sessionExpiredEvent")
            intent.putExtra("isSessionExpired", e.isSessionExpired())
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
        }
    }

    protected fun onBeginFetch() { // Skip the loading footer while the swipe refresh indicator is showing
        if (loadingIndicator != null) {
            if (swipeRefresh != null) {
                if (!swipeRefresh!!.isRefreshing) {
                    listView.addFooterView(loadingIndicator)
                }
            } else {
                listView.addFooterView(loadingIndicator)
            }
        }
        if (emptyText != null) {
            listView.removeFooterView(emptyText)
        }
    }

    protected open fun onCompleteFetch() {
        // Returns before touching any view when the fragment reports it is destroyed.
        if (isDestroyed()) return
        if (swipeRefresh != null) {
            swipeRefresh!!.isRefreshing = false
        }
        if (loadingIndicator != null) {
            listView.removeFooterView(loadingIndicator)
        }
        if (emptyText != null) {
            val curAdapter = baseAdapter!!
            var msg = ""
            // An error takes priority over emptiness: a failed fetch on an empty list shows the
            // error text, while a non-empty list with no error leaves msg blank and removes the
            // footer.
            if (curAdapter.currentException != null) {
                msg = ErrorResult.makeCommonError(requireActivity(), curAdapter.currentException!!).message
            } else if (curAdapter.isEmpty) {
                msg = getString(R.string.text_empty_message)
            }
            if (TextUtils.isEmpty(msg)) {
                listView.removeFooterView(emptyText)
            } else {
                emptyText!!.setText(msg)
                listView.addFooterView(emptyText)
            }
        }
    }
}
