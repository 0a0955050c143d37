/*
 * Wraps a Window.Callback so onKeyEvent sees each KeyEvent passed to dispatchKeyEvent first. If
 * onKeyEvent returns true, the event is consumed and the wrapped callback never receives it.
 * Otherwise the event is passed on unchanged. Every other Window.Callback method forwards its
 * arguments straight to wrapped and returns wrapped's result, so the window behaves as before
 * apart from key dispatch.
 */
package com.bravetor.bravetor_client

import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

/** Wraps a [Window.Callback] so key events can be intercepted before they
 * reach the wrapped callback; everything else is passed through unchanged.
 */
internal class ImeKeyWindowCallback(
    private val wrapped: Window.Callback,
    private val onKeyEvent: (KeyEvent) -> Boolean,
) : Window.Callback {
    /**
     * A true result from onKeyEvent means handled, so true is reported to the window without
     * consulting wrapped.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (onKeyEvent(event)) {
            return true
        }
        return wrapped.dispatchKeyEvent(event)
    }

    /**
     * Generic motion events, such as joystick or mouse input, skip onKeyEvent entirely.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean = wrapped.dispatchGenericMotionEvent(event)

    /**
     * Key shortcut events go straight to wrapped; only dispatchKeyEvent passes through onKeyEvent.
     */
    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean = wrapped.dispatchKeyShortcutEvent(event)

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean =
        wrapped.dispatchPopulateAccessibilityEvent(event)

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean = wrapped.dispatchTouchEvent(event)

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean = wrapped.dispatchTrackballEvent(event)

    override fun onActionModeFinished(mode: ActionMode?) = wrapped.onActionModeFinished(mode)

    override fun onActionModeStarted(mode: ActionMode?) = wrapped.onActionModeStarted(mode)

    /**
     * Window attach and detach are forwarded so wrapped keeps its own lifecycle handling.
     */
    override fun onAttachedToWindow() = wrapped.onAttachedToWindow()

    override fun onContentChanged() = wrapped.onContentChanged()

    /**
     * Panel and menu callbacks return wrapped's results unchanged, so menu creation and selection
     * work as before.
     */
    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean = wrapped.onCreatePanelMenu(featureId, menu)

    override fun onCreatePanelView(featureId: Int): View? = wrapped.onCreatePanelView(featureId)

    override fun onDetachedFromWindow() = wrapped.onDetachedFromWindow()

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean =
        wrapped.onMenuItemSelected(featureId, item)

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean = wrapped.onMenuOpened(featureId, menu)

    override fun onPanelClosed(featureId: Int, menu: Menu) = wrapped.onPanelClosed(featureId, menu)

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean =
        wrapped.onPreparePanel(featureId, view, menu)

    override fun onSearchRequested(): Boolean = wrapped.onSearchRequested()

    /**
     * Both onSearchRequested overloads are forwarded separately, so wrapped's own implementation
     * of each one runs.
     */
    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean = wrapped.onSearchRequested(searchEvent)

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) =
        wrapped.onWindowAttributesChanged(attrs)

    override fun onWindowFocusChanged(hasFocus: Boolean) = wrapped.onWindowFocusChanged(hasFocus)

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? =
        wrapped.onWindowStartingActionMode(callback)

    /**
     * The typed overload is forwarded as-is rather than routed through the single-argument one, so
     * the type argument reaches wrapped.
     */
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? =
        wrapped.onWindowStartingActionMode(callback, type)
}
