/*
 * Hosts a single fragment created by the subclass through instanceFragment, inside the layoutId
 * layout, which subclasses may override. The layout must contain fragment_container, and the
 * activity's intent extras become the fragment's arguments.
 */
package com.renvator.evv.activities

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.renvator.evv.R

/**
 *  Activity that hosts a single fragment inside a toolbar layout
 */
abstract class FragmentToolbarActivity: BaseActivity() {

    private var fragment: Fragment? = null

    protected abstract fun instanceFragment(): Fragment
    protected open val layoutId = R.layout.activity_toolbar_wrapper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)

        // The fragment is added only on first creation, because the fragment manager restores it
        // after recreation and adding it again would stack a duplicate. The restored fragment is
        // looked up below instead.
        if (savedInstanceState == null) {
            fragment = instanceFragment()
            fragment?.let {
                it.arguments = intent.extras

                supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, it)
                    .commit()
            }
        } else {
            fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        }
    }


}
