/*
 * Tells Dagger which concrete class satisfies each interface the component hands out. Each manager
 * interface resolves to its Real implementation, so the component's manager accessors return those
 * classes.
 */
package com.squareup.sdk.mobilepayments.mockreader

import com.squareup.cardreaders.Cardreaders
import com.squareup.sdk.mobilepayments.mockreader.managers.ContactlessAndChipReaderManager
import com.squareup.sdk.mobilepayments.mockreader.managers.MagstripeReaderManager
import com.squareup.sdk.mobilepayments.mockreader.managers.RealContactlessAndChipReaderManager
import com.squareup.sdk.mobilepayments.mockreader.managers.RealMagstripeReaderManager
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardreaders
import dagger.Binds
import dagger.Module

@Module(
  includes = [
  ]
)
internal abstract class MockReaderModule {

  @Binds
  abstract fun bindMagstripeReaderManager(bind: RealMagstripeReaderManager): MagstripeReaderManager

  @Binds
  abstract fun bindContactlessAndChipReaderManager(bind: RealContactlessAndChipReaderManager): ContactlessAndChipReaderManager

  /**
   * Code that asks for the general Cardreaders type receives the mock MockCardreaders
   * implementation.
   */
  @Binds
  abstract fun bindCardreaders(bind: MockCardreaders): Cardreaders
}
