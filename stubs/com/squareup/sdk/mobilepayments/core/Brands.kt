// Stand-in for Square's Mobile Payments SDK core: maps the SDK's card brand to the common card brand.
package com.squareup.sdk.mobilepayments.core

import com.squareup.sdk.mobilepayments.payment.Card

/**
 * valueOf throws IllegalArgumentException for any name the common enum lacks; here both enums list
 * the same names.
 */
fun Card.Brand.toSquareBrand(): shadow.com.squareup.Card.Brand = shadow.com.squareup.Card.Brand.valueOf(name)
