package com.squareup.sdk.mobilepayments.mockreader.readers

internal object MockCardreadersInitializationStateClosure5 : () -> Map<String, Boolean> {
  override fun invoke(): Map<String, Boolean> = mapOf()
}
