/*
 * Dagger factory for RealMagstripeReaderManager. It holds providers for MockCardreaders and
 * MockReaderSwipeBus and resolves both only when get is called.
 */
package com.squareup.sdk.mobilepayments.mockreader.managers

import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardreaders
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderSwipeBus
import dagger.internal.Factory
import dagger.internal.Provider
import kotlin.jvm.JvmStatic

class RealMagstripeReaderManager_Factory private constructor(
  private val cardReaders: Provider<MockCardreaders>,
  private val swipeBus: Provider<MockReaderSwipeBus>
) : Factory<RealMagstripeReaderManager> {
  /**
   * Each call builds a new manager, and its constructor subscribes to card reader state. Repeated
   * get calls therefore open one state subscription per instance. newInstance does the same for
   * callers that already hold plain instances.
   */
  override fun `get`(): RealMagstripeReaderManager = newInstance(cardReaders.get(),
      swipeBus.get())

  companion object {
    @JvmStatic
    fun create(cardReaders: Provider<MockCardreaders>, swipeBus: Provider<MockReaderSwipeBus>):
        RealMagstripeReaderManager_Factory = RealMagstripeReaderManager_Factory(cardReaders,
        swipeBus)

    @JvmStatic
    fun newInstance(cardReaders: MockCardreaders, swipeBus: MockReaderSwipeBus):
        RealMagstripeReaderManager = RealMagstripeReaderManager(cardReaders, swipeBus)
  }
}
