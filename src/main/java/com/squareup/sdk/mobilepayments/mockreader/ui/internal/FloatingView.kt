/*
 * Builds a full-size frame that holds a small square label (the floater) and a vertical menu. The
 * menu stays hidden until the floater is tapped. The floater's place comes from
 * model.floaterPosition as fractions of the frame's width and height: it is applied again on every
 * layout and written back when a drag ends. While attached, the view subscribes to model.menuItems
 * to rebuild the rows and to model.isActivated to colour the floater, and detaching drops both
 * subscriptions. While the menu is open, the back key goes to model.onBackPressed, and the menu
 * closes when that call returns false.
 */
package com.squareup.sdk.mobilepayments.mockreader.ui.internal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.CheckedTextView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.squareup.sdk.mobilepayments.mockreader.ui.R
import com.squareup.sdk.mobilepayments.mockreader.ui.internal.FloatingViewModel.PercentPosition
import com.squareup.util.rx2.plusAssign
import io.reactivex.disposables.CompositeDisposable
import kotlin.math.abs

/**
 * A draggable floater over the app's content; tapping it opens the MockReader menu of [model].
 */
@SuppressLint("ViewConstructor")
internal class FloatingView(
  context: Context,
  private val model: FloatingViewModel,
) : FrameLayout(context) {

  /**
   * 48 density-independent pixels turned into real pixels; with a density of 2.0 this is 96 px.
   */
  private val floaterSize = (48 * resources.displayMetrics.density).toInt()
  /**
   * A finger that moves no more than this many pixels from where it started is still a tap, not a
   * drag.
   */
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  private val disposables = CompositeDisposable()

  val floater = TextView(context)
  val menu = LinearLayout(context)

  /**
   * The menu counts as open only while it is VISIBLE; GONE means closed.
   */
  val isMenuOpen: Boolean
    get() = menu.visibility == VISIBLE

  init {
    // Lets requestFocus in toggleMenu give this view focus, so the back key then reaches
    // dispatchKeyEvent.
    isFocusableInTouchMode = true
    floater.setText(R.string.mpsdk_mock_reader)
    floater.gravity = Gravity.CENTER
    floater.setTextColor(Color.BLACK)
    menu.orientation = LinearLayout.VERTICAL
    menu.setBackgroundColor(Color.WHITE)
    menu.visibility = GONE
    addView(floater, LayoutParams(floaterSize, floaterSize))
    addView(menu, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    // DragListener returns true for every touch, so the floater never clicks on its own; this
    // listener runs only through the performClick that DragListener makes when a touch ends
    // without a drag.
    floater.setOnClickListener { toggleMenu() }
    floater.setOnTouchListener(DragListener())
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    // The stored position is a fraction, so it survives a change of size: x 0.5 in a frame 1080 px
    // wide puts the floater at 540.
    moveFloater(model.floaterPosition.x * width, model.floaterPosition.y * height)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Each emission throws away all rows and builds the list again from scratch.
    disposables += model.menuItems.subscribe { showItems(it) }
    disposables += model.isActivated.subscribe {
      floater.isActivated = it
      floater.setBackgroundColor(if (it) Color.GREEN else Color.GRAY)
    }
  }

  override fun onDetachedFromWindow() {
    // clear disposes the subscriptions but keeps the composite usable, so the next
    // onAttachedToWindow can subscribe again.
    disposables.clear()
    super.onDetachedFromWindow()
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Any key other than back, or back with the menu closed, gets the default handling.
    if (event.keyCode != KeyEvent.KEYCODE_BACK || !isMenuOpen) {
      return super.dispatchKeyEvent(event)
    }
    // Back is consumed on both DOWN and UP, but only UP acts, so one press moves the menu only
    // once.
    if (event.action == KeyEvent.ACTION_UP && !model.onBackPressed()) {
      menu.visibility = GONE
    }
    return true
  }

  /**
   * A closed menu opens only when model.canShowMenu allows it, and it always starts from
   * model.resetMenu.
   */
  private fun toggleMenu() {
    if (isMenuOpen) {
      menu.visibility = GONE
    } else if (model.canShowMenu) {
      model.resetMenu()
      menu.visibility = VISIBLE
      requestFocus()
    }
  }

  /**
   * The menu follows the floater and sits just below it.
   */
  private fun moveFloater(x: Float, y: Float) {
    floater.x = x
    floater.y = y
    menu.x = x
    menu.y = y + floater.height
  }

  /**
   * Each row is inflated from its item's layout. Every kind except Divider must have an
   * mpsdk_menu_text view, or the !! throws, and a SelectableItem's text view must be a
   * CheckedTextView.
   */
  private fun showItems(items: List<FloatingMenuItem>) {
    menu.removeAllViews()
    items.forEach { item ->
      val row = LayoutInflater.from(context).inflate(item.viewType.resourceId, menu, false)
      val text = row.findViewById<TextView>(R.id.mpsdk_menu_text)
      when (item) {
        is FloatingMenuItem.Header -> text!!.setText(item.textId)
        is FloatingMenuItem.PreviewSelectedItem -> text!!.setText(item.textId)
        is FloatingMenuItem.Item -> {
          text!!.setText(item.textId)
          row.findViewById<ImageView>(R.id.mpsdk_menu_icon)!!.setImageResource(item.iconId)
        }
        is FloatingMenuItem.SelectableItem -> {
          text!!.setText(item.nameRes)
          (text as CheckedTextView).isChecked = item.isSelected
        }
        FloatingMenuItem.Divider -> Unit
      }
      // Divider rows get a click listener too; the model gets whichever item was tapped.
      row.setOnClickListener { model.onItemSelected(item) }
      menu.addView(row)
    }
  }

  /** Moves the floater with the finger and stores where it was left; a touch that does not move is a tap. */
  private inner class DragListener : OnTouchListener {
    /**
     * startX and startY hold the offset from the finger to the floater's top-left corner, so the
     * floater keeps that offset while it moves.
     */
    private var startX = 0f
    private var startY = 0f
    private var dragging = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          startX = event.rawX - view.x
          startY = event.rawY - view.y
          dragging = false
        }
        MotionEvent.ACTION_MOVE -> {
          val x = event.rawX - startX
          val y = event.rawY - startY
          // Once the slop is passed, dragging stays true until the next DOWN. For example, DOWN at
          // raw 5 with the floater at 0 gives start 5; MOVE to 105 gives x 100, which is 100 px
          // from the view and counts as a drag.
          dragging = dragging || abs(x - view.x) > touchSlop || abs(y - view.y) > touchSlop
          if (dragging) moveFloater(x, y)
        }
        MotionEvent.ACTION_UP -> if (dragging) {
          // The floater is stored as a fraction of this frame's size: x 100 in a frame 400 px wide
          // is stored as 0.25.
          model.floaterPosition = PercentPosition(view.x / width, view.y / height)
        } else {
          view.performClick()
        }
      }
      // Consuming every event keeps the floater's own click handling out of the way; a tap arrives
      // only through performClick above.
      return true
    }
  }
}
