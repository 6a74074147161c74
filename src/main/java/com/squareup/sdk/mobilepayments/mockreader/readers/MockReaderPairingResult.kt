/*
 * Pairing outcome: Success, or one of two sealed Failure cases that a when can match exhaustively.
 */
package com.squareup.sdk.mobilepayments.mockreader.readers

sealed class MockReaderPairingResult {
  object Success : MockReaderPairingResult()

  sealed class Failure : MockReaderPairingResult() {
    object NoSuchReaderFound : Failure()
    object ReaderAlreadyConnected : Failure()
  }
}
