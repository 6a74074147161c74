/*
 * Closed set of outcomes a mock card can produce: success or one of three failures.
 */
package com.squareup.sdk.mobilepayments.mockreader.card

sealed class MockCardBehavior {

  object Success : MockCardBehavior()

  sealed class Failure : MockCardBehavior() {

    object CardDeclined : Failure()
    object CardExpired : Failure()

    object BadSwipe : Failure()
  }
}
