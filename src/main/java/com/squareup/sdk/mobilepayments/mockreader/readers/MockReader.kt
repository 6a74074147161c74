package com.squareup.sdk.mobilepayments.mockreader.readers

/**
 * The mock readers an app can drive, with the state the floating menu shows.
 */
sealed class MockReader {

  object MagstripeReader : MockReader() {
    @Volatile private var currentState = MagstripeState.DISCONNECTED

    val state: MagstripeState
      get() = currentState

    fun setState(state: MagstripeState) {
      currentState = state
    }
  }

  object ContactlessAndChipReader : MockReader() {
    @Volatile private var currentState = ContactlessState.DISCONNECTED

    val state: ContactlessState
      get() = currentState

    @Volatile var cardInserted = false

    fun setState(state: ContactlessState) {
      currentState = state
    }
  }
}
