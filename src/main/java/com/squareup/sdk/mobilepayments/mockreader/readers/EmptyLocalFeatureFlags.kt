/*
 * Supplies a local feature-flag lookup that returns an empty map on every call.
 */
package com.squareup.sdk.mobilepayments.mockreader.readers

internal object EmptyLocalFeatureFlags : () -> Map<String, Boolean> {
  override fun invoke(): Map<String, Boolean> = mapOf()
}
