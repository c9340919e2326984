/*
 * Hosts the menu's fragment stack, rooted at MenuFragment, without changing the activity toolbar.
 */
package com.renvator.evv.fragments.route

import com.renvator.evv.fragments.MenuFragment

class MenuRouteFragment : BaseRouteFragment() {

    init {
        this.shouldUpdateActivityBackStack = false
    }

    override fun createRoot(): MenuFragment = MenuFragment()
}
