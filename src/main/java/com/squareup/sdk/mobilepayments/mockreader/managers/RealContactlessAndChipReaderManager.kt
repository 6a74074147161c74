/*
 * Drives the mock contactless and chip reader by turning each call into a MockCardreaders
 * operation keyed by the reader's hashCode. A subscription opened at construction watches
 * cardreader state changes and copies connection status onto the shared
 * MockReader.ContactlessAndChipReader object. The expected order is setDiscoverableReader, then
 * connect, then tap or insert and removeInsertedCard, then disconnect. clear ends the
 * subscription.
 */
package com.squareup.sdk.mobilepayments.mockreader.managers

import com.squareup.cardreaders.Cardreaders.CardreadersState.StateUpdateReason
import com.squareup.cardreaders.CardreaderIdentifier
import com.squareup.dagger.AppScope
import com.squareup.dagger.SingleIn
import com.squareup.sdk.mobilepayments.mockreader.card.MockCard
import com.squareup.sdk.mobilepayments.mockreader.readers.ContactlessState
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardreaders
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReader
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReader.ContactlessAndChipReader
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderConnectedSmart
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderPairingResult
import com.squareup.util.rx2.plusAssign
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

@SingleIn(AppScope::class)
class RealContactlessAndChipReaderManager @Inject constructor(
  private val cardReaders: MockCardreaders
) : ContactlessAndChipReaderManager {

  /**
   * Holds the state subscription. Once clear disposes it, nothing subscribes again, so this
   * instance stops mirroring state for good.
   */
  private var disposables = CompositeDisposable()

  init {
    disposables += cardReaders.cardreadersState
      .subscribe { state ->
        val reason = state.updateReason
        // Only MockReaderConnectedSmart readers affect the contactless state. Additions and
        // removals of other reader types fall through and change nothing.
        if (reason is StateUpdateReason.CardreaderAdded &&
          reason.addedCardreader is MockReaderConnectedSmart) {
          MockReader.ContactlessAndChipReader.setState(ContactlessState.CONNECTED)
        } else if (reason is StateUpdateReason.CardreaderRemoved &&
          reason.removedCardreader is MockReaderConnectedSmart) {
          MockReader.ContactlessAndChipReader.setState(ContactlessState.DISCONNECTED)
        } else if (reason is StateUpdateReason.NoChange &&
          state.allCardreaders.isEmpty()) {
          MockReader.ContactlessAndChipReader.setState(ContactlessState.DISCONNECTED)
        }
      }
  }

  /**
   * The identifier's id is the hashCode as a string, and its name embeds the same number. connect,
   * disconnect and the card actions rebuild it from hashCode, so they match only while hashCode
   * stays stable. For example, hashCode 42 gives id "42" and name "Contactless & Chip 42 (MOCK)".
   */
  override fun setDiscoverableReader(reader: ContactlessAndChipReader) {
    cardReaders.addDiscoverableReader(
      CardreaderIdentifier.BleCardreaderIdentifier(
        reader.hashCode().toString(),
        "Contactless & Chip ${reader.hashCode()} (MOCK)"
      )
    )
    // READY_TO_PAIR is set directly here. CONNECTED is set later by the state subscription, not by
    // connect.
    reader.setState(
      ContactlessState.READY_TO_PAIR
    )
  }

  override fun connect(reader: ContactlessAndChipReader): MockReaderPairingResult {
    return cardReaders.connectContactlessAndChip(
      CardreaderIdentifier.BleCardreaderIdentifier(
        reader.hashCode().toString(),
        "Contactless & Chip ${reader.hashCode()} (MOCK)"
      )
    )
  }

  override fun disconnect(reader: ContactlessAndChipReader): MockReaderPairingResult {
    val contactlessAndChipResult = cardReaders.disconnectContactlessAndChip(
      CardreaderIdentifier.BleCardreaderIdentifier(
        reader.hashCode().toString(),
        "Contactless & Chip ${reader.hashCode()} (MOCK)"
      )
    )

    // DISCONNECTED is set only on success, so a failed result leaves the state as it was. The
    // subscription can also set it when the removal event arrives.
    if (contactlessAndChipResult is MockReaderPairingResult.Success) {
      reader.setState(ContactlessState.DISCONNECTED)
    }

    return contactlessAndChipResult
  }

  /**
   * Always exactly one entry: the shared MockReader.ContactlessAndChipReader object.
   */
  override val contactlessAndChipReaders: List<ContactlessAndChipReader>
    get() = listOf(MockReader.ContactlessAndChipReader)

  override fun tap(reader: ContactlessAndChipReader, card: MockCard) {
    // Looks up the reader by the same hashCode id used in setDiscoverableReader. It throws if that
    // reader was never added or has since been removed.
    val contactlessAndChipReader = cardReaders.getBleReaderWith(reader.hashCode().toString())
      ?: throw IllegalStateException("Cannot tap card with non-existent reader")

    contactlessAndChipReader.mockReaderCardMessenger.startContactlessPayment(card)
  }

  override fun insert(reader: ContactlessAndChipReader, card: MockCard) {
    val contactlessAndChipReader = cardReaders.getBleReaderWith(reader.hashCode().toString())
      ?: throw IllegalStateException("Cannot insert card with non-existent reader")

    contactlessAndChipReader.mockReaderCardMessenger.insertCard(card)

    // The flag is set only after the messenger accepts the card. A missing reader throws earlier
    // and leaves the flag untouched.
    MockReader.ContactlessAndChipReader.cardInserted = true
  }

  override fun removeInsertedCard(reader: ContactlessAndChipReader) {
    val contactlessAndChipReader = cardReaders.getBleReaderWith(reader.hashCode().toString())
      ?: throw IllegalStateException("Cannot remove card with non-existent reader")

    contactlessAndChipReader.mockReaderCardMessenger.removeCard()
    // Let the cardreaders refresh their state after the card is removed
    cardReaders.updateAfterInsertionChange()

    // The flag is cleared only after the cardreaders refresh, matching the order used in insert.
    MockReader.ContactlessAndChipReader.cardInserted = false
  }

  /**
   * Disposes the state subscription, so later cardreader changes no longer update the reader's
   * ContactlessState.
   */
  override fun clear() = disposables.dispose()
}
