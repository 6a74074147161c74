/*
 * Links the mock card reader layer to the single MockReader.MagstripeReader as an app-scoped
 * manager. At construction it subscribes to the card reader state stream and copies magstripe add
 * and remove events into the reader's state. Connect and disconnect go back through
 * MockCardreaders, swipes go to the swipe bus, and payment callbacks subscribe to the bus's
 * in-payment stream. All subscriptions share one CompositeDisposable, which clear disposes.
 */
package com.squareup.sdk.mobilepayments.mockreader.managers

import com.squareup.cardreaders.Cardreader.Connected.ConnectedMagstripe
import com.squareup.cardreaders.CardreaderIdentifier
import com.squareup.cardreaders.Cardreaders.CardreadersState.StateUpdateReason
import com.squareup.dagger.AppScope
import com.squareup.dagger.SingleIn
import com.squareup.sdk.mobilepayments.mockreader.card.MockCard
import com.squareup.sdk.mobilepayments.mockreader.readers.MagstripeState
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardreaders
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReader
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderPairingResult
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderSwipeBus
import com.squareup.util.rx2.plusAssign
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

@SingleIn(AppScope::class) class RealMagstripeReaderManager @Inject constructor(
  private val cardReaders: MockCardreaders,
  private val swipeBus: MockReaderSwipeBus
) : MagstripeReaderManager {
  private var disposables = CompositeDisposable()

  init {
    // Keeps the card reader state stream subscribed for the lifetime of this manager.
    disposables += cardReaders.cardreadersState.subscribe { state ->
      val reason = state.updateReason
      // Only magstripe readers change this state, so adding or removing other reader types leaves
      // it as it is. A NoChange update with no readers at all resets it to DISCONNECTED.
      if (reason is StateUpdateReason.CardreaderAdded && reason.addedCardreader is ConnectedMagstripe) {
        MockReader.MagstripeReader.setState(MagstripeState.CONNECTED)
      } else if (reason is StateUpdateReason.CardreaderRemoved && reason.removedCardreader is ConnectedMagstripe) {
        MockReader.MagstripeReader.setState(MagstripeState.DISCONNECTED)
      } else if (reason is StateUpdateReason.NoChange && state.allCardreaders.isEmpty()) {
        MockReader.MagstripeReader.setState(MagstripeState.DISCONNECTED)
      }
    }
  }

  override fun swipe(
      reader: MockReader.MagstripeReader,
      card: MockCard,
  ) {
    swipeBus.swipe(reader, card)
  }

  /**
   * The identifier is the reader's hash code as a string. Connect and disconnect on the same
   * reader object therefore build matching identifiers.
   */
  override fun connect(reader: MockReader.MagstripeReader): MockReaderPairingResult =
      cardReaders.connectMagstripe(
          CardreaderIdentifier.AudioCardreaderIdentifier("${reader.hashCode()}")
      )

  override fun disconnect(reader: MockReader.MagstripeReader): MockReaderPairingResult =
      cardReaders.disconnectMagstripe(
          CardreaderIdentifier.AudioCardreaderIdentifier("${reader.hashCode()}")
      )

  override val magstripeReaders: List<MockReader.MagstripeReader> get() =
      listOf(
          MockReader.MagstripeReader
      )

  override fun addInPaymentCallback(callback: (Boolean) -> Unit) {
    // Each call adds another subscription, and none is removed before clear. After clear, RxJava
    // disposes any newly added subscription at once, so callbacks registered then never fire.
    disposables += swipeBus.isInPayment.subscribe { callback(it) }
  }

  override fun clear() {
    disposables.dispose()
  }
}
