/*
 * Supplies MockCardreaders to Dagger: get and newInstance each build a new instance with the
 * default delay, and create returns this single factory object.
 */
package com.squareup.sdk.mobilepayments.mockreader.readers

import dagger.internal.Factory

internal object MockCardreaders_Factory : Factory<MockCardreaders> {
  override fun get(): MockCardreaders = newInstance()

  @JvmStatic
  fun create(): MockCardreaders_Factory = this

  @JvmStatic
  fun newInstance(): MockCardreaders = MockCardreaders()
}
