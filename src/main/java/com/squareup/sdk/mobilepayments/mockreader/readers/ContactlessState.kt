/*
 * Connection states of the contactless reader, including one before pairing.
 */
package com.squareup.sdk.mobilepayments.mockreader.readers

enum class ContactlessState {
  READY_TO_PAIR,
  CONNECTED,
  DISCONNECTED
}
