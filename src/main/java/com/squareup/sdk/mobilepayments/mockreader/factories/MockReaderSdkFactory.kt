/*
 * Process-wide holder for the manager factory. RealMockReaderProvider sets it, and
 * MockReaderManager reads it.
 */
package com.squareup.sdk.mobilepayments.mockreader.factories

internal object MockReaderSdkFactory {
  @Volatile private var sdkFactoryMockReader: MockReaderManagerFactory? = null

  fun initialize(
    mockReaderManagerFactory: MockReaderManagerFactory
  ) {
    this.sdkFactoryMockReader = mockReaderManagerFactory
  }

  /**
   * Throws if [initialize] has not been called yet.
   */
  fun getSdkFactory(): MockReaderManagerFactory {
    return this.sdkFactoryMockReader ?: throw IllegalStateException(
      "Must call ReaderSdk#initialize with a sandbox application id first."
    )
  }
}
