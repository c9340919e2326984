package com.renvator.evv.utils

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Scoped to the host activity, so fragments asking for the same class share one instance.
 */
fun <T : ViewModel> Fragment.getViewModel(modelClass: Class<out T>): T {
    // added to scope of Activity, which provide a shared view-state object
    // that will not vanish in the event of configuration change
    return ViewModelProvider(requireActivity()).get(modelClass)
}

/**
 * Same as [Fragment.getViewModel], called with the fragment as the first argument.
 */
@JvmName("getViewModelOf")
fun <T : ViewModel> getViewModel(fragment: Fragment, modelClass: Class<out T>): T =
    fragment.getViewModel(modelClass)

/**
 * Same as [Fragment.getViewModel], with the class taken from the type asked for.
 */
inline fun <reified T : ViewModel> Fragment.getViewModel(): T = getViewModel(T::class.java)

/**
 * Scoped to this fragment and cleared with it.
 */
fun <T : ViewModel> getViewModelOfScope(fragment: Fragment, modelClass: Class<out T>): T {
    return ViewModelProvider(fragment).get(modelClass)
}
