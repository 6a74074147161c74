/*
 * Card handed to a mock reader, defaulting to a successful Visa.
 */
package com.squareup.sdk.mobilepayments.mockreader.card

import com.squareup.sdk.mobilepayments.payment.Card

class MockCard(
  val behavior: MockCardBehavior = MockCardBehavior.Success,
  val brand: Card.Brand = Card.Brand.VISA
)
