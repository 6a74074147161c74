/*
 * Runs the host's side of MockReader as a Robolectric test, printing each step and result. It
 * loads the provider by reflection and takes its card readers and swipe bus. It then starts the UI
 * and presses menu rows found by their label text. Subscriptions to swipes and reader messages
 * must exist before the card clicks, or those events go unprinted. Authorization requests are
 * answered with ProcessARPC, and the floater and its rows are found again on each lookup.
 */
package com.squareup.sdk.mobilepayments.mockreader.example

import android.app.Activity
import android.app.Application
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.cardreader.PaymentFeatureMessage.ProcessARPC
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnCardPresenceChanged
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnContactlessEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnPaymentComplete
import com.squareup.cardreader.ReaderMessage.ReaderOutput
import com.squareup.cardreaders.Cardreader.Connected.ConnectedSmart
import com.squareup.sdk.mobilepayments.authorization.AuthorizationManager
import com.squareup.sdk.mobilepayments.authorization.AuthorizationState
import com.squareup.sdk.mobilepayments.cardreader.ReaderManager
import com.squareup.sdk.mobilepayments.environment.MockReaderProvider
import com.squareup.sdk.mobilepayments.mockreader.ui.R
import com.squareup.sdk.mobilepayments.mockreader.ui.internal.RealMockReaderUI
import java.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The host's part, as Square's Mobile Payments SDK and an app would do it: loads MockReader, shows its
 * floating menu and drives a payment through it, printing each step and what came back.
 * Run with `mvn -B test -Pexample`.
 */
@RunWith(RobolectricTestRunner::class)
class MockReaderExample {
  private val application: Application = RuntimeEnvironment.getApplication()
  /**
   * Lazy, so the activity is first built and set up inside floatingView(), after show() has run.
   */
  private val activity = lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

  @Test fun run() {
    step("The SDK loads RealMockReaderProvider by reflection, for SDK version 2.5.0")
    // The class name and the (Application, String) constructor must both match, or reflection
    // throws; a class that is not a MockReaderProvider fails the cast.
    val provider = Class.forName("com.squareup.sdk.mobilepayments.mockreader.RealMockReaderProvider")
      .getDeclaredConstructor(Application::class.java, String::class.java)
      .newInstance(application, "2.5.0") as MockReaderProvider
    val cardreaders = provider.provideCardreaders()
    val swipeBus = provider.provideSwipeBus()
    println("  cardreaders: ${cardreaders.javaClass.simpleName}, swipe bus: ${swipeBus.javaClass.simpleName}")

    step("The app starts the MockReader UI for an authorized user and an activity resumes")
    val authorized = object : AuthorizationManager {
      override fun getAuthorizationState() = AuthorizationState(isAuthorized = true)
    }
    RealMockReaderUI(application, object : ReaderManager {}, authorized).show()
    println("  floater shown: ${floatingView() != null}")

    step("Tap the floater")
    // The floater's child 0 takes the tap; child 1 holds the menu rows read by menuRows().
    floatingView()!!.getChildAt(0).performClick()
    printRows()
    click("Create magstripe reader")
    click("Create contactless reader")

    step("The SDK begins a payment: it listens for swipes and for the contactless reader's messages")
    val payment = swipeBus.DANGERdoNotUseDirectly()
    // trackData is Base64, so it is decoded before being printed as a String.
    payment.successfulSwipes().subscribe {
      println("  swipe: ${it.card.brand}, track data ${String(Base64.getDecoder().decode(it.card.trackData))}")
    }
    payment.failedSwipes().subscribe { println("  failed swipe: $it") }
    // single() throws unless exactly one ConnectedSmart exists, so this relies on the "Create
    // contactless reader" click.
    val reader = cardreaders.cardreadersState.blockingFirst().allCardreaders.filterIsInstance<ConnectedSmart>().single()
    reader.messages.subscribe { message ->
      println("  reader: ${describe(message)}")
      // Only chip and contactless authorization requests carry data to answer; every other message
      // yields null and gets no reply.
      val transactionData = when (message) {
        is OnEmvAuthRequest -> message.emvTransactionData
        is OnContactlessEmvAuthRequest -> message.emvTransactionData
        else -> null
      }
      if (transactionData != null) {
        // Square's sandbox approves the cards that say "card-ok" and declines the others.
        val answer = if (String(transactionData.toByteArray()).endsWith("card-ok")) "SUCCESS" else "FAILURE"
        println("  the SDK answers ProcessARPC with the sandbox $answer bytes")
        // ProcessARPC takes a List of bytes, so a FAILURE answer sends the bytes of
        // "FAKE_EMV_DATA_FAILURE".
        reader.sendMessage(ProcessARPC("FAKE_EMV_DATA_$answer".toByteArray().toList()))
      }
    }

    click("Swipe card")
    click("Insert card")
    click("Remove card")
    click("Payment details")
    click("Card brand")
    click("Mastercard")
    click("Payment behavior")
    click("Decline")
    step("Press back")
    // A key down followed by a key up makes one complete back press.
    activity.value.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    activity.value.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    printRows()
    click("Tap card")
  }

  private fun step(text: String) = println("\n== $text")

  /**
   * Children in index order; empty when the group has none.
   */
  private fun ViewGroup.views() = (0 until childCount).map { getChildAt(it) }

  /**
   * The floater is taken as the content view's last child: null when it has no children, and a
   * ClassCastException when that child is not a ViewGroup.
   */
  private fun floatingView(): ViewGroup? =
    activity.value.findViewById<ViewGroup>(android.R.id.content)!!.views().lastOrNull() as ViewGroup?

  private fun menuRows() = (floatingView()!!.getChildAt(1) as ViewGroup).views()

  /**
   * Rows without the menu text view print as "----" and never match a click label.
   */
  private fun View.text() = findViewById<TextView>(R.id.mpsdk_menu_text)?.text?.toString() ?: "----"

  private fun printRows() = println("  menu: ${menuRows().joinToString(" | ") { it.text() }}")

  private fun click(text: String) {
    step("Click \"$text\"")
    // Rows are read again on each click because the menu changes; first() throws when no row has
    // the label, which fails the test.
    menuRows().first { it.text() == text }.performClick()
    printRows()
  }

  /**
   * Used only for printing; other message types fall back to toString().
   */
  private fun describe(message: ReaderOutput) = when (message) {
    is OnCardPresenceChanged -> "card present: ${message.cardPresent}"
    is OnEmvAuthRequest -> "chip auth request for ${String(message.emvTransactionData.toByteArray())}"
    is OnContactlessEmvAuthRequest -> "contactless auth request for ${String(message.emvTransactionData.toByteArray())}"
    is OnPaymentComplete -> "payment complete: ${message.displayMessage} (${message.result})"
    else -> message.toString()
  }
}
