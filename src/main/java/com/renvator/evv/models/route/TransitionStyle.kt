package com.renvator.evv.models.route

/**
 * Allows specification of the desired navigation transition style when navigating from one
 * destination to another.
 *
 * @property PUSH Indicates that the new screen will be pushed into view, covering the current screen.
 * @property POP Indicates that the new screen will pop from beneath and replace the current screen.
 * @property NONE Indicates that the new screen replace the current screen without a transition
 * @property POPUP_SHOW Used when showing a popup on top of the current screen
 * @property POPUP_DISMISS Used when dismissing a popup from off the current screen
 *
 */
enum class TransitionStyle {
    /**
     * PUSH and POP change full screens; POPUP_SHOW and POPUP_DISMISS are a matching show/dismiss
     * pair for popups over the current screen.
     */
    NONE,
    PUSH,
    POP,
    POPUP_SHOW,
    POPUP_DISMISS
}
