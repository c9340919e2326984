/*
 * Hosts one fragment supplied by the subclass through instanceFragment, inflated into layoutId,
 * which defaults to the fragment wrapper layout and must contain fragment_container. The intent
 * extras are passed on as the fragment's arguments.
 */
package com.renvator.evv.activities

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.renvator.evv.R

/**
 *  This is the fragment wrapper activity
 */
abstract class FragmentWrapperActivity: BaseActivity() {

    private var fragment: Fragment? = null

    protected abstract fun instanceFragment(): Fragment
    protected open val layoutId = R.layout.activity_fragment_wrapper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)

        // A saved state means the fragment manager has already restored the fragment, so it is
        // only looked up; adding another would duplicate it.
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
