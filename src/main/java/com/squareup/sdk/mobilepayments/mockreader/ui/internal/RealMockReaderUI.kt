/*
 * Shows a floating view over whichever activity is resumed, but only while show() has enabled it.
 * Construction registers for activity lifecycle callbacks. On resume, it records the activity and
 * attaches a freshly created view to the activity's content root; on pause, it detaches the view
 * and forgets the activity. clear() stops tracking activities and clears the model.
 */
package com.squareup.sdk.mobilepayments.mockreader.ui.internal

import android.app.Activity
import android.app.Application
import android.app.Application.ActivityLifecycleCallbacks
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.squareup.sdk.mobilepayments.authorization.AuthorizationManager
import com.squareup.sdk.mobilepayments.cardreader.ReaderManager
import com.squareup.sdk.mobilepayments.mockreader.managers.MockReaderManager

class RealMockReaderUI(
    private val application: Application,
    readerManager: ReaderManager,
    val authorizationManager: AuthorizationManager,
    private var viewCreator: ((Activity) -> View)? = null,
) : ActivityLifecycleCallbacks {
  private val model = FloatingViewModel(
      readerManager,
      authorizationManager,
      MockReaderManager.getContactlessAndChipReaderManager(),
      MockReaderManager.getMagstripeReaderManager(),
  )

  private var floatingView: View? = null
  private var floaterUiEnabled = false
  private var currentActivity: Activity? = null

  init {
    if (viewCreator == null) {
      // Without a supplied factory, each view is a FloatingView bound to this one model, so every
      // activity shares the same model.
      viewCreator = { FloatingView(it, model) }
    }
    application.registerActivityLifecycleCallbacks(this)
  }

  fun show() {
    if (floaterUiEnabled) {
      return
    }
    floaterUiEnabled = true
    showFloater()
  }

  fun hide() {
    if (!floaterUiEnabled) {
      return
    }
    // Detaching runs before the flag is cleared because hideFloater returns early while the flag
    // is false.
    hideFloater()
    floaterUiEnabled = false
  }

  fun clear() {
    application.unregisterActivityLifecycleCallbacks(this)
    model.clear()
  }

  override fun onActivityPaused(activity: Activity) {
    // The view is removed before the activity is dropped, since hideFloater needs that activity to
    // find the root.
    hideFloater()
    currentActivity = null
  }

  override fun onActivityResumed(activity: Activity) {
    currentActivity = activity
    showFloater()
  }

  override fun onActivityStarted(activity: Activity) = Unit

  override fun onActivityDestroyed(activity: Activity) = Unit

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

  override fun onActivityStopped(activity: Activity) = Unit

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

  private fun showFloater() {
    // A non-null view means one is already attached, so a repeated resume or show adds no
    // duplicate.
    if (!floaterUiEnabled || floatingView != null) {
      return
    }
    val activity = currentActivity ?: return
    floatingView = viewCreator!!.invoke(activity)
    getRoot(activity).addView(floatingView)
  }

  private fun hideFloater() {
    if (!floaterUiEnabled) {
      return
    }
    val activity = currentActivity ?: return
    val toRemove = floatingView ?: return
    getRoot(activity).removeView(toRemove)
    floatingView = null
  }

  /**
   * The view is appended to the container that holds the activity's content, after its existing
   * children.
   */
  private fun getRoot(activity: Activity): ViewGroup =
      activity.findViewById<ViewGroup>(android.R.id.content)!!
}
