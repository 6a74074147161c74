/*
 * Tests the magstripe mock reader. Connecting and disconnecting are checked as add and remove
 * updates the SDK sees. Repeated connects and unknown disconnects are checked on both readers.
 * Swipes are checked as they reach the SDK's swipe bus, along with the in-payment callback that
 * follows whether the SDK is listening.
 */
package com.squareup.sdk.mobilepayments.mockreader

import com.squareup.cardreaders.Cardreader.Connected.ConnectedMagstripe
import com.squareup.cardreaders.Cardreaders.CardreadersState.StateUpdateReason.CardreaderAdded
import com.squareup.cardreaders.Cardreaders.CardreadersState.StateUpdateReason.CardreaderRemoved
import com.squareup.sdk.mobilepayments.environment.MockReaderProvider
import com.squareup.sdk.mobilepayments.mockreader.card.MockCard
import com.squareup.sdk.mobilepayments.mockreader.card.MockCardBehavior
import com.squareup.sdk.mobilepayments.mockreader.managers.MagstripeReaderManager
import com.squareup.sdk.mobilepayments.mockreader.managers.MockReaderManager
import com.squareup.sdk.mobilepayments.mockreader.readers.MagstripeState
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReader.ContactlessAndChipReader
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReader.MagstripeReader
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderPairingResult.Failure.NoSuchReaderFound
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderPairingResult.Failure.ReaderAlreadyConnected
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderPairingResult.Success
import com.squareup.sdk.mobilepayments.payment.Card
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MagstripeReaderTest {
  private lateinit var provider: MockReaderProvider
  private lateinit var manager: MagstripeReaderManager

  /**
   * The reset must come before loading the provider, and the manager can only be fetched after the
   * provider exists.
   */
  @Before fun setUp() {
    resetMockReader()
    provider = loadMockReader()
    manager = MockReaderManager.getMagstripeReaderManager()
  }

  @Test fun `connect and disconnect add and remove the magstripe reader`() {
    val states = provider.provideCardreaders().cardreadersState.test()
    // The manager lists the reader before it is connected.
    assertEquals(listOf(MagstripeReader), manager.magstripeReaders)

    assertEquals(Success, manager.connect(MagstripeReader))
    val added = (states.values().last().updateReason as CardreaderAdded).addedCardreader
    assertTrue(added is ConnectedMagstripe)
    assertEquals(MagstripeState.CONNECTED, MagstripeReader.state)

    assertEquals(Success, manager.disconnect(MagstripeReader))
    assertEquals(added, (states.values().last().updateReason as CardreaderRemoved).removedCardreader)
    // After the disconnect, the SDK sees no readers at all.
    assertTrue(states.values().last().allCardreaders.isEmpty())
    assertEquals(MagstripeState.DISCONNECTED, MagstripeReader.state)
  }

  @Test fun `repeat connects and unknown disconnects fail on both readers`() {
    val contactless = MockReaderManager.getContactlessAndChipReaderManager()
    // Disconnecting a reader that was never connected returns NoSuchReaderFound instead of
    // throwing.
    assertEquals(NoSuchReaderFound, manager.disconnect(MagstripeReader))
    assertEquals(NoSuchReaderFound, contactless.disconnect(ContactlessAndChipReader))

    manager.connect(MagstripeReader)
    contactless.connect(ContactlessAndChipReader)
    // A second connect returns ReaderAlreadyConnected and adds nothing, so the count below stays
    // at one reader of each kind.
    assertEquals(ReaderAlreadyConnected, manager.connect(MagstripeReader))
    assertEquals(ReaderAlreadyConnected, contactless.connect(ContactlessAndChipReader))
    assertEquals(2, provider.provideCardreaders().cardreadersState.blockingFirst().allCardreaders.size)
  }

  @Test fun `swipes reach the SDK while it listens for them`() {
    val inPayment = mutableListOf<Boolean>()
    manager.addInPaymentCallback { inPayment += it }
    // The test subscribes to the bus directly, standing in for the SDK's listener.
    val swipeBus = provider.provideSwipeBus().DANGERdoNotUseDirectly()
    val swipes = swipeBus.successfulSwipes().test()
    val failedSwipes = swipeBus.failedSwipes().test()

    manager.swipe(MagstripeReader, MockCard(MockCardBehavior.Failure.CardDeclined, Card.Brand.MASTERCARD))
    // A BadSwipe card reaches failedSwipes instead of successfulSwipes.
    manager.swipe(MagstripeReader, MockCard(MockCardBehavior.Failure.BadSwipe))
    swipes.dispose()

    val card = swipes.values().single().card
    // The SDK's card uses its own Brand type; MASTERCARD on the mock card becomes MASTERCARD
    // there.
    assertEquals(shadow.com.squareup.Card.Brand.MASTERCARD, card.brand)
    // The track data is the Base64 of the brand and behaviour as text.
    assertEquals("mastercard-card-declined", String(Base64.getDecoder().decode(card.trackData)))
    failedSwipes.assertValueCount(1)
    // Exactly three reports are expected: false, true, then false, the last one after the
    // successful-swipe subscription is disposed.
    assertEquals(listOf(false, true, false), inPayment)
  }
}
