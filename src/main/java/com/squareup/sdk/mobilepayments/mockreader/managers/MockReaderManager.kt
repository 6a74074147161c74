/*
 * Static entry point that looks up the registered manager factory again on every call.
 */
package com.squareup.sdk.mobilepayments.mockreader.managers

import com.squareup.sdk.mobilepayments.mockreader.factories.MockReaderSdkFactory

/**
 * Entry point for the mock reader managers.
 */
object MockReaderManager {

  @JvmStatic
  fun getMagstripeReaderManager(): MagstripeReaderManager {
    return MockReaderSdkFactory.getSdkFactory().magstripeReaderManager()
  }

  @JvmStatic
  fun getContactlessAndChipReaderManager(): ContactlessAndChipReaderManager {
    return MockReaderSdkFactory.getSdkFactory().contactlessAndChipReaderManager()
  }
}
