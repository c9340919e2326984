/*
 * Hosts the patients tab's fragment stack with a PatientListFragment root.
 */
package com.renvator.evv.fragments.route

import com.renvator.evv.fragments.PatientListFragment

class PatientRouteFragment : BaseRouteFragment() {

    override fun createRoot(): PatientListFragment = PatientListFragment()
}
