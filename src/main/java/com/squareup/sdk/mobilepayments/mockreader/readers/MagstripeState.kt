/*
 * Whether the magstripe reader is connected or disconnected.
 */
package com.squareup.sdk.mobilepayments.mockreader.readers

enum class MagstripeState {
  CONNECTED,
  DISCONNECTED
}
