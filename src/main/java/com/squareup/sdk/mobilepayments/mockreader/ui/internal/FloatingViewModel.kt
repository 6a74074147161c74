/*
 * Drives a floating menu for mock card readers by publishing the current menu as a list through
 * menuItems and turning each selected item into a connect, disconnect, swipe, insert, tap or
 * remove call on the mock reader managers. Navigation is a small screen state: goToScreen stores
 * the screen and rebuilds its list through createMenuList, which emits a new list to menuItems.
 * The chosen card brand and payment behaviour are kept here and used for every mock card created.
 * isActivated follows the magstripe manager's in-payment callback and gates swipe, insert and tap.
 */
package com.squareup.sdk.mobilepayments.mockreader.ui.internal

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.BehaviorRelay.createDefault
import com.squareup.sdk.mobilepayments.authorization.AuthorizationManager
import com.squareup.sdk.mobilepayments.cardreader.ReaderManager
import com.squareup.sdk.mobilepayments.mockreader.card.MockCard
import com.squareup.sdk.mobilepayments.mockreader.card.MockCardBehavior
import com.squareup.sdk.mobilepayments.mockreader.managers.ContactlessAndChipReaderManager
import com.squareup.sdk.mobilepayments.mockreader.managers.MagstripeReaderManager
import com.squareup.sdk.mobilepayments.mockreader.readers.ContactlessState
import com.squareup.sdk.mobilepayments.mockreader.readers.MagstripeState
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReader.ContactlessAndChipReader
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReader.MagstripeReader
import com.squareup.sdk.mobilepayments.mockreader.ui.R
import com.squareup.sdk.mobilepayments.mockreader.ui.internal.FloatingMenuItem.Divider
import com.squareup.sdk.mobilepayments.mockreader.ui.internal.FloatingMenuItem.Header
import com.squareup.sdk.mobilepayments.mockreader.ui.internal.FloatingMenuItem.Item.ContactlessItem
import com.squareup.sdk.mobilepayments.mockreader.ui.internal.FloatingMenuItem.Item.MagstripeItem
import com.squareup.sdk.mobilepayments.mockreader.ui.internal.FloatingMenuItem.Item.PaymentDetailsMenuItem
import com.squareup.sdk.mobilepayments.mockreader.ui.internal.FloatingMenuItem.PreviewSelectedItem
import com.squareup.sdk.mobilepayments.mockreader.ui.internal.FloatingMenuItem.SelectableItem
import com.squareup.sdk.mobilepayments.payment.Card
import com.squareup.sdk.mobilepayments.payment.Card.Brand.AMERICAN_EXPRESS
import com.squareup.sdk.mobilepayments.payment.Card.Brand.CHINA_UNIONPAY
import com.squareup.sdk.mobilepayments.payment.Card.Brand.DISCOVER
import com.squareup.sdk.mobilepayments.payment.Card.Brand.DISCOVER_DINERS
import com.squareup.sdk.mobilepayments.payment.Card.Brand.INTERAC
import com.squareup.sdk.mobilepayments.payment.Card.Brand.JCB
import com.squareup.sdk.mobilepayments.payment.Card.Brand.MASTERCARD
import com.squareup.sdk.mobilepayments.payment.Card.Brand.SQUARE_CAPITAL_CARD
import com.squareup.sdk.mobilepayments.payment.Card.Brand.SQUARE_GIFT_CARD
import com.squareup.sdk.mobilepayments.payment.Card.Brand.VISA

/** View Model of [FloatingMenu] */
internal class FloatingViewModel(
  sdkReaderManager: ReaderManager,
  private val sdkAuthorizationManager: AuthorizationManager,
  private val contactlessReaderManager: ContactlessAndChipReaderManager,
  private val magstripeReaderManager: MagstripeReaderManager,
) {

  /**
   * Receives a newly built list on every screen change; it starts empty, but init replaces that
   * with the main screen before construction finishes.
   */
  val menuItems: BehaviorRelay<List<FloatingMenuItem>> = createDefault(emptyList())
  /**
   * Holds the last value from the magstripe manager's in-payment callback; swipe, insert and tap
   * reach a reader only while it is true.
   */
  val isActivated: BehaviorRelay<Boolean> = createDefault(false)

  /**
   * first() throws NoSuchElementException when the manager has no readers, so construction fails
   * unless each manager exposes at least one; these references are only read to decide which menu
   * items to show.
   */
  private val magstripeReader: MagstripeReader = magstripeReaderManager.magstripeReaders.first()
  private val contactlessReader: ContactlessAndChipReader = contactlessReaderManager.contactlessAndChipReaders.first()

  /**
   * onBackPressed and SelectableItem handling both branch on this, so it must always match the
   * list last emitted, which goToScreen guarantees.
   */
  private var currentScreen: Screen = Screen.MAIN_SCREEN
  /**
   * Starts as VISA with a successful payment, and each mock card uses these values until a
   * selection screen changes them.
   */
  private var cardBrandSelected: Card.Brand = VISA
  private var paymentBehaviour: MockCardBehavior = MockCardBehavior.Success

  /** PercentPosition of the floater based on parent's dimension */
  var floaterPosition: PercentPosition = PercentPosition(0.0f, 0.0f)

  /**
   * Runs after the property initializers above, so both readers already exist when the main screen
   * is built from their states.
   */
  init {
    resetMenu()
    // The relay is updated from whatever thread the manager calls back on.
    magstripeReaderManager.addInPaymentCallback { isActivated.accept(it) }
  }

  /**
   * Whether [FloatingMenu] can be shown, i.e. the user is authorized.
   */
  val canShowMenu: Boolean
    get() = sdkAuthorizationManager.getAuthorizationState().isAuthorized

  /** Action triggered when a [FloatingMenuItem] is selected. */
  fun onItemSelected(menuItem: FloatingMenuItem) = when (menuItem) {
    // Connect and Remove rebuild the main screen so the section switches between its single
    // connect item and its header with actions.
    MagstripeItem.Connect -> {
      magstripeReaderManager.connect(MagstripeReader)
      resetMenu()
    }
    MagstripeItem.Remove -> {
      magstripeReaderManager.disconnect(MagstripeReader)
      resetMenu()
    }
    // A BehaviorRelay value is nullable, so comparing with true treats a missing value like false;
    // swipe does not change the menu, so no rebuild follows.
    MagstripeItem.Swipe -> if (isActivated.value == true) {
      magstripeReaderManager.swipe(
        MagstripeReader,
        MockCard(paymentBehaviour, cardBrandSelected),
      )
    } else Unit
    ContactlessItem.Connect -> {
      contactlessReaderManager.connect(ContactlessAndChipReader)
      resetMenu()
    }
    ContactlessItem.Remove -> {
      contactlessReaderManager.disconnect(ContactlessAndChipReader)
      resetMenu()
    }
    // Rebuilding afterwards makes the contactless section read cardInserted again, so the menu can
    // show RemoveCard instead of InsertCard and TapCard.
    ContactlessItem.InsertCard -> if (isActivated.value == true) {
      contactlessReaderManager.insert(
        ContactlessAndChipReader,
        MockCard(paymentBehaviour, cardBrandSelected),
      )
      resetMenu()
    } else Unit
    // Unlike insert, swipe and tap, removing a card is not gated on isActivated.
    ContactlessItem.RemoveCard -> {
      contactlessReaderManager.removeInsertedCard(
        ContactlessAndChipReader,
      )
      resetMenu()
    }
    ContactlessItem.TapCard ->
      if (isActivated.value == true) {
        contactlessReaderManager.tap(
          ContactlessAndChipReader,
          MockCard(paymentBehaviour, cardBrandSelected),
        )
      } else Unit
    PaymentDetailsMenuItem -> goToScreen(Screen.PAYMENT_DETAILS)
    PreviewSelectedItem.CardBrand -> goToScreen(Screen.CARD_BRANDS_SELECTION)
    PreviewSelectedItem.PaymentBehavior -> goToScreen(Screen.PAYMENT_BEHAVIOR_SELECTION)
    is SelectableItem ->
      when (currentScreen) {
        // Selectable ids only mean something for the screen they came from; for example, id 1 here
        // sets CardDeclined, while an id not listed leaves the value unchanged but still returns
        // to payment details.
        Screen.PAYMENT_BEHAVIOR_SELECTION -> {
          when (menuItem.id) {
            PAYMENT_SUCCESSFUL_MENU_ID -> paymentBehaviour = MockCardBehavior.Success
            PAYMENT_DECLINED_MENU_ID -> paymentBehaviour = MockCardBehavior.Failure.CardDeclined
          }
          goToScreen(Screen.PAYMENT_DETAILS)
        }
        Screen.CARD_BRANDS_SELECTION -> {
          when (menuItem.id) {
            VISA_MENU_ID -> cardBrandSelected = VISA
            MASTERCARD_MENU_ID -> cardBrandSelected = MASTERCARD
            AMERICAN_EXPRESS_MENU_ID -> cardBrandSelected = AMERICAN_EXPRESS
            DISCOVER_MENU_ID -> cardBrandSelected = DISCOVER
            DISCOVER_DINER_MENU_ID -> cardBrandSelected = DISCOVER_DINERS
            JCB_MENU_ID -> cardBrandSelected = JCB
            CHINA_UNIONPAY_MENU_ID -> cardBrandSelected = CHINA_UNIONPAY
            SQUARE_GIFTCARD_MENU_ID -> cardBrandSelected = SQUARE_GIFT_CARD
            INTERAC_MENU_ID -> cardBrandSelected = INTERAC
            SQUARE_CAPITAL_CARD_MENU_ID -> cardBrandSelected = SQUARE_CAPITAL_CARD
          }
          goToScreen(Screen.PAYMENT_DETAILS)
        }
        else -> Unit
      }
    // These items perform no action, and listing them keeps the when exhaustive so it can be used
    // as the function's value.
    Divider,
    Header.ContactlessHeader,
    Header.MagstripeHeader,
    Header.PaymentDetailsHeader,
    Header.CardBrandHeader,
    Header.PaymentBehaviorHeader,
    ContactlessItem.Pair,
    ContactlessItem.StopPairing,
    -> Unit
  }

  /** Gets triggered when back button is pressed and return true if the event is consumed. */
  fun onBackPressed() = when (currentScreen) {
    // Each selection screen goes back to payment details, and payment details goes back to the
    // main screen; on the main screen false is returned so the caller handles back itself.
    Screen.CARD_BRANDS_SELECTION -> {
      goToScreen(Screen.PAYMENT_DETAILS)
      true
    }
    Screen.PAYMENT_BEHAVIOR_SELECTION -> {
      goToScreen(Screen.PAYMENT_DETAILS)
      true
    }
    Screen.PAYMENT_DETAILS -> {
      goToScreen(Screen.MAIN_SCREEN)
      true
    }
    else -> false
  }

  /**
   * The single path for every screen change: the state is stored first, then the matching builder
   * emits a new list.
   */
  private fun goToScreen(screen: Screen) {
    currentScreen = screen
    when (currentScreen) {
      Screen.MAIN_SCREEN -> showMainScreen()
      Screen.PAYMENT_DETAILS -> showPaymentDetails()
      Screen.CARD_BRANDS_SELECTION -> showCardBrands()
      Screen.PAYMENT_BEHAVIOR_SELECTION -> showPaymentBehavior()
    }
  }

  /**
   * Section order depends on connection state: with nothing connected the sections have no
   * dividers; with only the contactless reader connected it comes first; otherwise magstripe comes
   * first.
   */
  private fun showMainScreen() {
    createMenuList {
      when {
        // Neither reader is connected
        !isConnected(magstripeReader) && !isConnected(contactlessReader) -> {
          addMagstripeSection(it)
          addContactlessSection(it)
          addPaymentDetailsSection(it)
        }
        // Only the contactless reader is connected
        !isConnected(magstripeReader) && isConnected(contactlessReader) -> {
          addContactlessSection(it)
          it.add(Divider)
          addMagstripeSection(it)
          it.add(Divider)
          addPaymentDetailsSection(it)
        }
        // Magstripe reader is connected
        else -> {
          addMagstripeSection(it)
          it.add(Divider)
          addContactlessSection(it)
          it.add(Divider)
          addPaymentDetailsSection(it)
        }
      }
    }
  }

  /**
   * A connected reader shows a header and its actions; a disconnected one shows only a connect
   * item.
   */
  private fun addMagstripeSection(list: MutableList<FloatingMenuItem>) {
    if (isConnected(magstripeReader)) {
      list.add(Header.MagstripeHeader)
      list.add(MagstripeItem.Swipe)
      list.add(MagstripeItem.Remove)
    } else {
      list.add(MagstripeItem.Connect)
    }
  }

  private fun addContactlessSection(list: MutableList<FloatingMenuItem>) {
    if (isConnected(contactlessReader)) {
      list.add(Header.ContactlessHeader)
      // An inserted card leaves RemoveCard as the only card action, so a second card cannot be
      // inserted or tapped.
      if (contactlessReader.cardInserted) {
        list.add(ContactlessItem.RemoveCard)
      } else {
        list.add(ContactlessItem.InsertCard)
        list.add(ContactlessItem.TapCard)
      }
      list.add(ContactlessItem.Remove)
    } else {
      list.add(ContactlessItem.Connect)
    }
  }

  private fun addPaymentDetailsSection(list: MutableList<FloatingMenuItem>) {
    list.add(PaymentDetailsMenuItem)
  }

  /**
   * Overloads on reader type, since each reader kind reports a different state enum.
   */
  private fun isConnected(reader: MagstripeReader) = reader.state == MagstripeState.CONNECTED

  private fun isConnected(reader: ContactlessAndChipReader) =
    reader.state == ContactlessState.CONNECTED

  private fun showPaymentDetails() {
    createMenuList {
      it.add(Header.PaymentDetailsHeader)
      it.add(PreviewSelectedItem.CardBrand)
      it.add(PreviewSelectedItem.PaymentBehavior)
    }
  }

  /**
   * Eight brand items are built, and isSelected marks the one equal to cardBrandSelected so the
   * current choice is highlighted.
   */
  private fun showCardBrands() {
    createMenuList {
      it.add(Header.CardBrandHeader)
      it.add(
        SelectableItem(
          nameRes = R.string.mpsdk_visa,
          isSelected = cardBrandSelected == VISA,
          id = VISA_MENU_ID,
        ),
      )
      it.add(
        SelectableItem(
          nameRes = R.string.mpsdk_mastercard,
          isSelected = cardBrandSelected == MASTERCARD,
          id = MASTERCARD_MENU_ID,
        ),
      )
      it.add(
        SelectableItem(
          nameRes = R.string.mpsdk_american_express,
          isSelected = cardBrandSelected == AMERICAN_EXPRESS,
          id = AMERICAN_EXPRESS_MENU_ID,
        ),
      )
      it.add(
        SelectableItem(
          nameRes = R.string.mpsdk_discover,
          isSelected = cardBrandSelected == DISCOVER,
          id = DISCOVER_MENU_ID,
        ),
      )
      it.add(
        SelectableItem(
          nameRes = R.string.mpsdk_discover_diner,
          isSelected = cardBrandSelected == DISCOVER_DINERS,
          id = DISCOVER_DINER_MENU_ID,
        ),
      )
      it.add(
        SelectableItem(
          nameRes = R.string.mpsdk_jcb,
          isSelected = cardBrandSelected == JCB,
          id = JCB_MENU_ID,
        ),
      )
      it.add(
        SelectableItem(
          nameRes = R.string.mpsdk_unionpay_international,
          isSelected = cardBrandSelected == CHINA_UNIONPAY,
          id = CHINA_UNIONPAY_MENU_ID,
        ),
      )
      it.add(
        SelectableItem(
          nameRes = R.string.mpsdk_square_gift_card,
          isSelected = cardBrandSelected == SQUARE_GIFT_CARD,
          id = SQUARE_GIFTCARD_MENU_ID,
        ),
      )
    }
  }

  private fun showPaymentBehavior() {
    createMenuList {
      it.add(Header.PaymentBehaviorHeader)
      it.add(
        SelectableItem(
          nameRes = R.string.mpsdk_card_approve,
          isSelected = paymentBehaviour == MockCardBehavior.Success,
          id = PAYMENT_SUCCESSFUL_MENU_ID,
        ),
      )
      // Decline is marked for every behaviour other than Success, so CardDeclined selects this
      // row.
      it.add(
        SelectableItem(
          nameRes = R.string.mpsdk_card_decline,
          isSelected = paymentBehaviour != MockCardBehavior.Success,
          id = PAYMENT_DECLINED_MENU_ID,
        ),
      )
    }
  }

  /**
   * A new list is created per call, so a list that has already been emitted is never mutated by
   * later rebuilds.
   */
  private fun createMenuList(action: (MutableList<FloatingMenuItem>) -> Unit) {
    mutableListOf<FloatingMenuItem>().let {
      action(it)
      menuItems.accept(it)
    }
  }

  /** Clear inner resources */
  fun clear() {
    // Only the two reader managers are cleared; the callback registered in init and the relays are
    // left untouched here.
    magstripeReaderManager.clear()
    contactlessReaderManager.clear()
  }

  /** Resets the menu to the root/main item. */
  fun resetMenu() {
    goToScreen(Screen.MAIN_SCREEN)
  }

  /**
   * Private so navigation stays controlled through goToScreen, resetMenu and onBackPressed.
   */
  private enum class Screen {
    MAIN_SCREEN,
    PAYMENT_DETAILS,
    CARD_BRANDS_SELECTION,
    PAYMENT_BEHAVIOR_SELECTION,
  }

  companion object {
    /**
     * These ids are compared against SelectableItem.id in onItemSelected, so each must stay unique
     * within the screen that builds it.
     */
    const val PAYMENT_SUCCESSFUL_MENU_ID = 0
    const val PAYMENT_DECLINED_MENU_ID = 1
    const val VISA_MENU_ID = 2
    const val MASTERCARD_MENU_ID = 3
    const val AMERICAN_EXPRESS_MENU_ID = 4
    const val DISCOVER_MENU_ID = 5
    const val DISCOVER_DINER_MENU_ID = 6
    const val JCB_MENU_ID = 7
    const val CHINA_UNIONPAY_MENU_ID = 8
    const val SQUARE_GIFTCARD_MENU_ID = 9
    const val INTERAC_MENU_ID = 10
    const val SQUARE_CAPITAL_CARD_MENU_ID = 11
  }

  /**
   * Holds the floater position as ratios of the parent's size rather than pixels, so the value
   * does not depend on the parent's actual dimensions.
   */
  data class PercentPosition(
    /** x percent position. Validation: x-ratio should be in range [-2.0, 2.0]. */
    val x: Float,
    /** y percent position. Validation: y-ratio should be in range [-2.0, 2.0]. */
    val y: Float,
  ) {
    init {
      // Both bounds are inclusive and a violation throws IllegalArgumentException; for example
      // (2.0, -2.0) is accepted but (2.5, 0.0) is rejected.
      require(x in -2.0..2.0 && y in -2.0..2.0)
    }
  }
}
