/*
 * Tests the contactless and chip mock reader from two sides: the manager the app drives, and the
 * Cardreaders object the SDK gets through loadMockReader. resetMockReader runs before each test
 * because the reader objects and the provider are shared by the whole process. The tests cover
 * connecting and disconnecting, the Bluetooth discovery and pairing path, an inserted chip card
 * answered with ARPC data, a tapped card with a cancel, and the checks that need a connected
 * reader.
 */
package com.squareup.sdk.mobilepayments.mockreader

import com.squareup.btscan.BtOperationResult
import com.squareup.btscan.BtOperationResult.Failed.AlreadyRunning
import com.squareup.cardreader.PaymentFeatureMessage.CancelPayment
import com.squareup.cardreader.PaymentFeatureMessage.ProcessARPC
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnCardPresenceChanged
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnContactlessEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnPaymentComplete
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnPaymentCompleteResult
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.StandardPaymentMessage
import com.squareup.cardreader.PaymentFeatureOutput.PaymentFeatureResult
import com.squareup.cardreader.PaymentFeatureOutput.PaymentResult
import com.squareup.cardreaders.Cardreader.Connected.ConnectedSmart
import com.squareup.cardreaders.CardreaderIdentifier.BleCardreaderIdentifier
import com.squareup.cardreaders.Cardreaders
import com.squareup.cardreaders.Cardreaders.CardreadersState.StateUpdateReason
import com.squareup.cardreaders.Cardreaders.InitializationStatus
import com.squareup.cardreaders.PairingState
import com.squareup.cardreaders.Readiness
import com.squareup.sdk.mobilepayments.mockreader.card.MockCard
import com.squareup.sdk.mobilepayments.mockreader.card.MockCardBehavior
import com.squareup.sdk.mobilepayments.mockreader.managers.ContactlessAndChipReaderManager
import com.squareup.sdk.mobilepayments.mockreader.managers.MockReaderManager
import com.squareup.sdk.mobilepayments.mockreader.readers.ContactlessState
import com.squareup.sdk.mobilepayments.mockreader.readers.MagstripeState
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReader.ContactlessAndChipReader
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReader.MagstripeReader
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderCardMessenger
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderConnectedSmart
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderPairingResult.Success
import com.squareup.sdk.mobilepayments.payment.Card
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactlessAndChipReaderTest {
  private lateinit var cardreaders: Cardreaders
  private lateinit var manager: ContactlessAndChipReaderManager

  /**
   * Order matters: the manager can only be fetched after a provider has been loaded, as
   * MockReaderProviderTest shows.
   */
  @Before fun setUp() {
    resetMockReader()
    cardreaders = loadMockReader().provideCardreaders()
    manager = MockReaderManager.getContactlessAndChipReaderManager()
  }

  /**
   * Connects through the manager and returns the only reader the SDK sees; single() fails if there
   * are none or more than one.
   */
  private fun connectedReader(): ConnectedSmart {
    manager.connect(ContactlessAndChipReader)
    return cardreaders.cardreadersState.blockingFirst().allCardreaders.single() as ConnectedSmart
  }

  /**
   * The ARPC bytes are the Base64-decoded text turned into a List<Byte>, the form ProcessARPC
   * takes.
   */
  private fun arpc(base64: String) = ProcessARPC(Base64.getDecoder().decode(base64).toList())

  @Test fun `connect and disconnect add and remove the contactless reader`() {
    // The test observer records every state, so the last value holds the reason for the latest
    // change.
    val states = cardreaders.cardreadersState.test()
    // The manager lists the reader even before it is connected.
    assertEquals(listOf(ContactlessAndChipReader), manager.contactlessAndChipReaders)

    assertEquals(Success, manager.connect(ContactlessAndChipReader))
    val added = (states.values().last().updateReason as StateUpdateReason.CardreaderAdded).addedCardreader
    assertTrue(added is MockReaderConnectedSmart)
    assertEquals(ContactlessState.CONNECTED, ContactlessAndChipReader.state)

    assertEquals(Success, manager.disconnect(ContactlessAndChipReader))
    assertEquals(added, (states.values().last().updateReason as StateUpdateReason.CardreaderRemoved).removedCardreader)
    assertEquals(ContactlessState.DISCONNECTED, ContactlessAndChipReader.state)
  }

  @Test fun `the SDK pairs a discoverable reader through its Bluetooth flow`() {
    manager.setDiscoverableReader(ContactlessAndChipReader)
    assertEquals(ContactlessState.READY_TO_PAIR, ContactlessAndChipReader.state)
    // While a reader waits to pair, a direct connect to any identifier returns AlreadyRunning
    // instead of pairing.
    assertEquals(AlreadyRunning, cardreaders.connect(BleCardreaderIdentifier("1", "Unknown reader")))

    // Pairing has to go through discovery: the discovered identifier is connected, and its pairing
    // state ends at Connected.
    val discovery = cardreaders.discoverBleCardreaders(10_000) as BtOperationResult.Success
    val reader = discovery.value.blockingFirst().single()
    val pairing = cardreaders.connect(reader) as BtOperationResult.Success
    assertEquals(PairingState.Connected, pairing.value.blockingFirst())
    assertEquals(reader, cardreaders.cardreadersState.blockingFirst().allCardreaders.single().identifier)
    assertEquals(ContactlessState.CONNECTED, ContactlessAndChipReader.state)

    // forget removes the reader from the SDK's list and sets the reader back to DISCONNECTED.
    cardreaders.forget(reader)
    assertTrue(cardreaders.cardreadersState.blockingFirst().allCardreaders.isEmpty())
    assertEquals(ContactlessState.DISCONNECTED, ContactlessAndChipReader.state)
  }

  @Test fun `an inserted chip card asks for authorization and the sandbox answer approves it`() {
    val reader = connectedReader()
    val messages = reader.messages.test()
    val states = cardreaders.cardreadersState.test()
    // The reader goes into a hash set before the insert, and the membership check after it shows
    // that the reader's equality and hash do not change with its card state.
    val readers = hashSetOf(reader)

    manager.insert(ContactlessAndChipReader, MockCard(MockCardBehavior.Failure.CardDeclined, Card.Brand.MASTERCARD))
    assertTrue(reader.cardInserted && ContactlessAndChipReader.cardInserted)
    assertTrue(reader in readers)
    // Between the insert and the ARPC answer, dip readiness is StaleDippedCard; once the card is
    // removed it is Online again.
    assertEquals(Readiness.NotReady.StaleDippedCard, reader.interactionReadiness.emvDipReady)
    reader.sendMessage(arpc(MockReaderCardMessenger.SANDBOX_FAKE_EMV_RESPONSE_DATA_SUCCESS))
    manager.removeInsertedCard(ContactlessAndChipReader)

    // Destructuring reads the first four messages in this order and throws if there are fewer than
    // four.
    val (present, authRequest, complete, absent) = messages.values()
    assertEquals(OnCardPresenceChanged(true, wasTimeout = false), present)
    val transactionData = (authRequest as OnEmvAuthRequest).emvTransactionData
    // The transaction data is the brand and behaviour as text: Mastercard with CardDeclined gives
    // "mastercard-card-declined". The ARPC answer decides the result, so this declined card is
    // still approved.
    assertEquals("mastercard-card-declined", String(transactionData.toByteArray()))
    assertEquals(OnPaymentCompleteResult.SuccessIccApprove, (complete as OnPaymentComplete).result)
    assertEquals(StandardPaymentMessage.Approved, complete.displayMessage)
    assertEquals(OnCardPresenceChanged(false, wasTimeout = false), absent)
    assertFalse(reader.cardInserted || ContactlessAndChipReader.cardInserted)
    assertEquals(Readiness.Ready.Online, reader.interactionReadiness.emvDipReady)
    // Inserting and removing a card leave the SDK's list of readers as it was, so the reason is
    // NoChange.
    assertEquals(StateUpdateReason.NoChange, states.values().last().updateReason)
  }

  @Test fun `the failure answer declines and any other answer is a processing error`() {
    val reader = connectedReader()
    // Only OnPaymentComplete messages are recorded here.
    val messages = reader.messages.ofType(OnPaymentComplete::class.java).test()
    manager.insert(ContactlessAndChipReader, MockCard())

    reader.sendMessage(arpc(MockReaderCardMessenger.SANDBOX_FAKE_EMV_RESPONSE_DATA_FAILURE))
    // ARPC data that matches neither sandbox answer still ends as FailureIccDecline, but with a
    // ProcessingError message.
    reader.sendMessage(ProcessARPC(listOf(1, 2, 3)))
    (reader as MockReaderConnectedSmart).mockReaderCardMessenger
      .submit(arpc(MockReaderCardMessenger.SANDBOX_FAKE_EMV_RESPONSE_DATA_SUCCESS)).test()
      .assertValue { (it as OnPaymentComplete).result == OnPaymentCompleteResult.SuccessIccApprove }

    val (declined, error) = messages.values()
    assertEquals(OnPaymentCompleteResult.FailureIccDecline, declined.result)
    assertEquals(StandardPaymentMessage.Declined, declined.displayMessage)
    assertEquals(OnPaymentCompleteResult.FailureIccDecline, error.result)
    assertEquals(StandardPaymentMessage.ProcessingError, error.displayMessage)
  }

  @Test fun `a tapped card asks for authorization and the SDK can cancel it`() {
    val reader = connectedReader()
    val messages = reader.messages.test()

    manager.tap(ContactlessAndChipReader, MockCard())
    // A cancel is answered with a PaymentFeatureResult of Success.
    reader.sendMessage(CancelPayment("cancel"))

    val (authRequest, cancelled) = messages.values()
    val transactionData = (authRequest as OnContactlessEmvAuthRequest).emvTransactionData
    // A default MockCard gives "visa-card-ok".
    assertEquals("visa-card-ok", String(transactionData.toByteArray()))
    assertEquals(PaymentResult.Success, (cancelled as PaymentFeatureResult).result)
  }

  @Test fun `a tap is ignored while a card is inserted`() {
    val reader = connectedReader()
    manager.insert(ContactlessAndChipReader, MockCard())
    // Subscribing after the insert leaves out the insert's own messages, so any value here could
    // only come from the tap.
    val messages = reader.messages.test()

    manager.tap(ContactlessAndChipReader, MockCard())

    messages.assertNoValues()
  }

  /**
   * Without a connected reader, insert, tap and removeInsertedCard each throw
   * IllegalStateException.
   */
  @Test fun `cards need a connected reader`() {
    assertThrows(IllegalStateException::class.java) { manager.insert(ContactlessAndChipReader, MockCard()) }
    assertThrows(IllegalStateException::class.java) { manager.tap(ContactlessAndChipReader, MockCard()) }
    assertThrows(IllegalStateException::class.java) { manager.removeInsertedCard(ContactlessAndChipReader) }
  }

  @Test fun `the SDK sees the cardreaders initialized and can destroy them`() {
    connectedReader()
    // The magstripe reader is connected as well, so that destroy can be checked against both
    // readers.
    MockReaderManager.getMagstripeReaderManager().connect(MagstripeReader)
    assertTrue(cardreaders.isInitialized())
    assertTrue(cardreaders.initializationState.blockingFirst() is InitializationStatus.Initialized)
    // Disconnecting an identifier the SDK does not know throws instead of returning a result.
    assertThrows(IllegalStateException::class.java) {
      cardreaders.disconnect(BleCardreaderIdentifier("1", "Unknown reader"))
    }

    // destroy removes every reader and sets both readers back to DISCONNECTED.
    cardreaders.destroy()

    assertTrue(cardreaders.cardreadersState.blockingFirst().allCardreaders.isEmpty())
    assertEquals(ContactlessState.DISCONNECTED, ContactlessAndChipReader.state)
    assertEquals(MagstripeState.DISCONNECTED, MagstripeReader.state)
  }
}
