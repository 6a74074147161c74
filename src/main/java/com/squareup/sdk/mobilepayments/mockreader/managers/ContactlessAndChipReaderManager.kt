/*
 * Interface for driving a mock contactless and chip reader. Callers make it discoverable, pair and
 * unpair it, then tap, insert or remove a MockCard. connect and disconnect report their outcome as
 * a MockReaderPairingResult rather than throwing.
 */
package com.squareup.sdk.mobilepayments.mockreader.managers

import com.squareup.sdk.mobilepayments.mockreader.card.MockCard
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReader.ContactlessAndChipReader
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderPairingResult

/**
 * Controls the mock contactless and chip reader.
 */
interface ContactlessAndChipReaderManager {
  fun setDiscoverableReader(reader: ContactlessAndChipReader)
  fun connect(reader: ContactlessAndChipReader): MockReaderPairingResult
  fun disconnect(reader: ContactlessAndChipReader): MockReaderPairingResult
  val contactlessAndChipReaders: List<ContactlessAndChipReader>

  /**
   * In the real implementation, tap, insert and removeInsertedCard throw IllegalStateException
   * when no matching connected reader exists.
   */
  fun tap(reader: ContactlessAndChipReader, card: MockCard)
  fun insert(reader: ContactlessAndChipReader, card: MockCard)
  fun removeInsertedCard(reader: ContactlessAndChipReader)
  fun clear()
}
