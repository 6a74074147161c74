/*
 * Interface for the mock magstripe reader: pair and unpair it, swipe a MockCard through it, and
 * list the available readers.
 */
package com.squareup.sdk.mobilepayments.mockreader.managers

import com.squareup.sdk.mobilepayments.mockreader.card.MockCard
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReader.MagstripeReader
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderPairingResult

interface MagstripeReaderManager {
  fun swipe(reader: MagstripeReader, card: MockCard)
  /**
   * The callback receives a Boolean flag named inPayment.
   */
  fun addInPaymentCallback(callback: (inPayment: Boolean) -> Unit)
  fun clear()

  fun connect(reader: MagstripeReader): MockReaderPairingResult
  fun disconnect(reader: MagstripeReader): MockReaderPairingResult
  val magstripeReaders: List<MagstripeReader>
}
