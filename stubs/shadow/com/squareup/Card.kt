// Stand-in for Square's common Card model (shaded as shadow.com.squareup.Card in the SDK).
package shadow.com.squareup

import com.squareup.Pan

class Card private constructor(
  val pan: Pan?,
  val name: String?,
  val inputType: InputType?,
  val brand: Brand?,
  val trackData: String?
) {
  enum class Brand {
    VISA, MASTERCARD, AMERICAN_EXPRESS, DISCOVER, DISCOVER_DINERS, EBT, JCB, CHINA_UNIONPAY,
    SQUARE_GIFT_CARD, INTERAC, SQUARE_CAPITAL_CARD, EFTPOS, FELICA, OTHER_BRAND
  }

  enum class InputType { R4_ENCRYPTED_TRACK }

  class Builder {
    private var pan: Pan? = null
    private var name: String? = null
    private var inputType: InputType? = null
    private var brand: Brand? = null
    private var trackData: String? = null

    fun pan(pan: Pan) = apply { this.pan = pan }
    fun name(name: String) = apply { this.name = name }
    fun inputType(inputType: InputType) = apply { this.inputType = inputType }
    fun brand(brand: Brand) = apply { this.brand = brand }
    fun trackData(trackData: String) = apply { this.trackData = trackData }
    /**
     * build checks nothing, so every field the builder was not given stays null.
     */
    fun build() = Card(pan, name, inputType, brand, trackData)
  }
}
