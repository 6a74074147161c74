// Stand-in for Square's Pan (a card's primary account number).
package com.squareup

class Pan private constructor(val digits: String) {
  companion object {
    @JvmStatic
    fun fromUnmaskedDigits(digits: String): Pan = Pan(digits)
  }
}
