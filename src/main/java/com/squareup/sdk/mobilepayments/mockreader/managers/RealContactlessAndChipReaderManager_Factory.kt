/*
 * Dagger factory that builds RealContactlessAndChipReaderManager from a provider of
 * MockCardreaders. The create function wraps the provider, and the provider is read only when get
 * runs.
 */
package com.squareup.sdk.mobilepayments.mockreader.managers

import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardreaders
import dagger.internal.Factory
import dagger.internal.Provider
import kotlin.jvm.JvmStatic

class RealContactlessAndChipReaderManager_Factory private constructor(
  private val cardReaders: Provider<MockCardreaders>
) : Factory<RealContactlessAndChipReaderManager> {
  /**
   * Nothing is cached here. Each get calls the provider again and constructs a new manager from
   * whatever it returns.
   */
  override fun `get`(): RealContactlessAndChipReaderManager =
      newInstance(cardReaders.get())

  companion object {
    @JvmStatic
    fun create(cardReaders: Provider<MockCardreaders>):
        RealContactlessAndChipReaderManager_Factory =
        RealContactlessAndChipReaderManager_Factory(
            cardReaders)

    @JvmStatic
    fun newInstance(cardReaders: MockCardreaders): RealContactlessAndChipReaderManager =
        RealContactlessAndChipReaderManager(cardReaders)
  }
}
