// Stand-in for Square's Mobile Payments SDK: the card model's brands.
package com.squareup.sdk.mobilepayments.payment

interface Card {
  enum class Brand {
    VISA, MASTERCARD, AMERICAN_EXPRESS, DISCOVER, DISCOVER_DINERS, EBT, JCB, CHINA_UNIONPAY,
    SQUARE_GIFT_CARD, INTERAC, SQUARE_CAPITAL_CARD, EFTPOS, FELICA, OTHER_BRAND
  }
}
