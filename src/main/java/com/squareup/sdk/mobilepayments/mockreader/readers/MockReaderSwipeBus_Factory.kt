/*
 * Dagger factory for MockReaderSwipeBus: get and newInstance each build a new instance with the
 * no-argument constructor, and create returns this object itself.
 */
package com.squareup.sdk.mobilepayments.mockreader.readers

import dagger.internal.Factory
import kotlin.jvm.JvmStatic

public object MockReaderSwipeBus_Factory : Factory<MockReaderSwipeBus> {
  override fun get(): MockReaderSwipeBus = newInstance()

  @JvmName("create")
  @JvmStatic
  public fun create(): MockReaderSwipeBus_Factory = this

  @JvmName("newInstance")
  @JvmStatic
  public fun newInstance(): MockReaderSwipeBus = MockReaderSwipeBus()
}
