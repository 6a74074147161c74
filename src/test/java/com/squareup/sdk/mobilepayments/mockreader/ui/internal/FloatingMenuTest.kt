/*
 * Drives the floating menu the way a user would, in a Robolectric activity. Shown rows are read by
 * their text views, and taps and back presses are sent to the FloatingView. Each test loads a
 * fresh provider, builds the UI with an authorization manager that reads the authorized field,
 * shows it, and then starts the activity; clear runs after each test. The tests check showing and
 * hiding with the activity's lifecycle, the authorization check, dragging, the reader sections,
 * card actions while a payment is listened for, payment details, and the back key.
 */
package com.squareup.sdk.mobilepayments.mockreader.ui.internal

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import com.squareup.sdk.mobilepayments.authorization.AuthorizationManager
import com.squareup.sdk.mobilepayments.authorization.AuthorizationState
import com.squareup.sdk.mobilepayments.cardreader.ReaderManager
import com.squareup.sdk.mobilepayments.environment.MockReaderProvider
import com.squareup.sdk.mobilepayments.mockreader.loadMockReader
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReader.ContactlessAndChipReader
import com.squareup.sdk.mobilepayments.mockreader.resetMockReader
import com.squareup.sdk.mobilepayments.mockreader.ui.R
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class FloatingMenuTest {
  /**
   * Read each time the UI asks for authorization, so a test can change it between taps.
   */
  private var authorized = true
  private lateinit var provider: MockReaderProvider
  private lateinit var ui: RealMockReaderUI
  private lateinit var activity: ActivityController<Activity>

  private val mainMenu = listOf("Create magstripe reader", "Create contactless reader", "Payment details")
  private val paymentDetails = listOf("Payment details", "Card brand", "Payment behavior")

  @Before fun setUp() {
    resetMockReader()
    provider = loadMockReader()
    val authorizationManager = object : AuthorizationManager {
      override fun getAuthorizationState() = AuthorizationState(authorized)
    }
    // show comes before the activity starts, so the floater must appear once the activity is
    // resumed.
    ui = RealMockReaderUI(RuntimeEnvironment.getApplication(), object : ReaderManager {}, authorizationManager)
    ui.show()
    activity = Robolectric.buildActivity(Activity::class.java).setup()
  }

  @After fun tearDown() = ui.clear()

  private fun ViewGroup.views() = (0 until childCount).map { getChildAt(it) }

  /**
   * Finds the floater frame among the children of the content view; null when it is not there, and
   * singleOrNull also gives null if there are two.
   */
  private fun floatingView(): FloatingView? =
    activity.get().findViewById<ViewGroup>(android.R.id.content)!!.views().filterIsInstance<FloatingView>().singleOrNull()

  /**
   * Rows without a text view, such as dividers, read as "-".
   */
  private fun View.text() = findViewById<TextView>(R.id.mpsdk_menu_text)?.text?.toString() ?: "-"

  private fun rows() = floatingView()!!.menu.views().map { it.text() }

  private fun tapFloater() = floatingView()!!.floater.performClick()

  private fun click(text: String) = floatingView()!!.menu.views().first { it.text() == text }.performClick()

  /**
   * Both DOWN and UP are sent because FloatingView acts only on UP.
   */
  private fun pressBack() {
    activity.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    activity.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
  }

  @Test fun `show puts the floater into the resumed activity and hide and pause take it away`() {
    assertNotNull(floatingView())
    ui.hide()
    assertNull(floatingView())
    ui.show()
    assertNotNull(floatingView())
    // Pausing removes the floater and resuming puts it back; after clear, a resume shows nothing.
    activity.pause()
    assertNull(floatingView())
    activity.resume()
    assertNotNull(floatingView())

    activity.pause()
    ui.clear()
    activity.resume()
    assertNull(floatingView())
  }

  @Test fun `the floater opens the menu only while the user is authorized`() {
    authorized = false
    tapFloater()
    // While unauthorized, a tap leaves the menu closed.
    assertFalse(floatingView()!!.isMenuOpen)

    authorized = true
    tapFloater()
    assertTrue(floatingView()!!.isMenuOpen)
    assertEquals(mainMenu, rows())
    tapFloater()
    assertFalse(floatingView()!!.isMenuOpen)
  }

  @Test fun `a dragged floater stays where it was left and does not open the menu`() {
    val floater = floatingView()!!.floater
    // A freshly obtained event has its raw coordinates equal to x and y. DOWN at 5 with the
    // floater at 0 gives an offset of 5, and MOVE to 105 puts the floater at 100, past the touch
    // slop, so it is a drag.
    listOf(MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to 105f, MotionEvent.ACTION_UP to 105f).forEach {
      floater.dispatchTouchEvent(MotionEvent.obtain(0, 0, it.first, it.second, it.second, 0))
    }
    // Because the UP ends a drag, it stores the position instead of clicking, and the menu stays
    // closed.
    assertEquals(100f, floater.x)
    assertFalse(floatingView()!!.isMenuOpen)

    // The recreated view lays out from the stored fraction; y is checked within 1 px because
    // fraction times height can round.
    activity.pause().resume()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(100f, floatingView()!!.floater.y, 1f)
  }

  @Test fun `the main menu creates and removes readers and shows their sections`() {
    tapFloater()
    // Every main-menu row has an icon set.
    floatingView()!!.menu.views().forEach { assertNotNull(it.findViewById<ImageView>(R.id.mpsdk_menu_icon)!!.drawable) }

    click("Create magstripe reader")
    // Creating a reader swaps its create row for that reader's section; "-" marks the divider
    // rows.
    assertEquals(listOf("Magstripe reader", "Swipe card", "Remove reader", "-", "Create contactless reader", "-", "Payment details"), rows())
    click("Create contactless reader")
    val contactless = listOf("Contactless and chip reader", "Insert card", "Tap card", "Remove reader")
    assertEquals(listOf("Magstripe reader", "Swipe card", "Remove reader", "-") + contactless + listOf("-", "Payment details"), rows())
    // click takes the first match, so this removes the magstripe reader, whose section comes
    // first.
    click("Remove reader")
    assertEquals(contactless + listOf("-", "Create magstripe reader", "-", "Payment details"), rows())
    click("Remove reader")
    assertEquals(mainMenu, rows())
  }

  @Test fun `card actions act only while a payment is in progress`() {
    tapFloater()
    click("Create magstripe reader")
    click("Create contactless reader")
    val reader = provider.provideCardreaders().cardreadersState.blockingFirst().allCardreaders
      .filterIsInstance<com.squareup.cardreaders.Cardreader.Connected.ConnectedSmart>().single()
    val messages = reader.messages.test()

    // Nobody is listening for a payment yet, so insert and tap do nothing and the floater is not
    // activated.
    click("Insert card")
    click("Tap card")
    messages.assertNoValues()
    assertFalse(ContactlessAndChipReader.cardInserted || floatingView()!!.floater.isActivated)

    // Subscribing to successful swipes is what activates the floater.
    val swipes = provider.provideSwipeBus().DANGERdoNotUseDirectly().successfulSwipes().test()
    assertTrue(floatingView()!!.floater.isActivated)
    click("Swipe card")
    click("Tap card")
    click("Insert card")
    // While a card is inserted, its row reads "Remove card".
    assertTrue(rows().contains("Remove card") && !rows().contains("Insert card"))
    click("Remove card")
    assertTrue(rows().containsAll(listOf("Insert card", "Tap card")))

    swipes.assertValueCount(1)
    // Four messages: the tap's auth request, the insert's card-present message and auth request,
    // and the removal's card-absent message.
    assertEquals(4, messages.valueCount())
    assertFalse(ContactlessAndChipReader.cardInserted)
  }

  @Test fun `the chosen card brand and behaviour go into the next card`() {
    tapFloater()
    click("Payment details")
    assertEquals(paymentDetails, rows())
    click("Card brand")
    assertEquals("Card brand", rows().first())
    // Child 1, the first option under the header, is already checked before any choice is made.
    assertTrue((floatingView()!!.menu.getChildAt(1) as CheckedTextView).isChecked)
    click("Mastercard")
    // Choosing a brand goes back to the payment details list.
    assertEquals(paymentDetails, rows())
    click("Payment behavior")
    assertEquals(listOf("Payment behavior", "Approve", "Decline"), rows())
    click("Decline")
    // Choosing Decline also returns to payment details, so this back press reaches the main menu,
    // where the create row is.
    pressBack()
    click("Create magstripe reader")

    val swipes = provider.provideSwipeBus().DANGERdoNotUseDirectly().successfulSwipes().test()
    click("Swipe card")

    val trackData = String(Base64.getDecoder().decode(swipes.values().single().card.trackData))
    // The chosen brand and behaviour reach the swiped card's track data.
    assertEquals("mastercard-card-declined", trackData)
  }

  @Test fun `back goes up a level and closes the menu at the top`() {
    tapFloater()
    click("Payment details")
    click("Payment behavior")
    // Back from an option list returns to payment details, then to the main menu, and from the
    // main menu it closes the menu.
    pressBack()
    assertEquals(paymentDetails, rows())
    click("Card brand")
    pressBack()
    assertEquals(paymentDetails, rows())
    pressBack()
    assertEquals(mainMenu, rows())
    pressBack()
    assertFalse(floatingView()!!.isMenuOpen)
  }
}
