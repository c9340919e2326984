/*
 * Controls the add-activity item in a fragment's options menu. onCreateOptionsMenu inflates the
 * menu, binds the item and applies the stored visibility. show and hide record the wanted
 * visibility and invalidate the activity's menu so the next menu build applies it. A tap pushes a
 * NewActivityFragment, or shows a warning while offline.
 */
package com.renvator.evv.utils

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import com.renvator.evv.R
import com.renvator.evv.fragments.BaseFragment
import com.renvator.evv.fragments.NewActivityFragment
import com.renvator.evv.managers.OfflineManager

class AddActivityMenu(
      val fragment: BaseFragment,
      enabled: Boolean = false
) {

	  private lateinit var addActivityMenu: MenuItem
      /**
       * Set only from the constructor, so when it is false the item stays hidden no matter how
       * often show() is called.
       */
      private var enabled = false
      private var isVisible: Boolean = false

      init {
          this.enabled = enabled
          isVisible = enabled
      }

      fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

              inflater.inflate(R.menu.menu_new_activity, menu)
							addActivityMenu = menu.findItem(R.id.visits_addactivity_button)

              // Sends taps on the item's action view, when it has one, to the same handler as a
              // normal item selection.
              addActivityMenu.actionView?.setOnClickListener {
                  onOptionsItemSelected(addActivityMenu)
              }
              // Visibility here comes from the stored state, and only where the constructor flag
              // allows it; setVisible makes the framework call this method again by invalidating
              // the menu.
              addActivityMenu.isVisible = enabled && isVisible
      }

      fun onOptionsItemSelected(item: MenuItem): Boolean {
             return when (item.itemId) {
                  R.id.visits_addactivity_button -> {
                      // While offline the tap is reported as not handled and no fragment is
                      // pushed; the user only sees the warning dialog.
                      if (OfflineManager.isOffline()) {
                          MessageBox.showWarning(
                              fragment.requireActivity(),
                              fragment.requireActivity()
                                  .getString(R.string.message_feature_unavailable_offlinemode),
                              fragment.requireActivity()
                                  .getString(R.string.title_no_network)
                          )
                          false
                      } else {
                          fragment.push(NewActivityFragment.newInstance())
                          true
                      }
                  }
                  else -> false
              }
      }

      /**
       * Takes effect on the next onCreateOptionsMenu, which the menu invalidation triggers.
       */
      fun show() {
              setVisible(true)
      }

      fun hide() {
              setVisible(false)
      }

      private fun setVisible(visible: Boolean) {
              isVisible = visible
              fragment.requireActivity().invalidateOptionsMenu()
      }
}
