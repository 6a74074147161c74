// Stand-in for Square's card-reader library (com.squareup.cardreader): reader types, card data and the
// messages exchanged with a reader.
package com.squareup.cardreader

import com.squareup.cardreaders.CardreaderConnectionId
import io.reactivex.Observable
import io.reactivex.Single

enum class CardreaderType { R4, R12 }

data class CardReaderId(val id: Int)

enum class CardBrand {
  VISA, MASTER_CARD, AMERICAN_EXPRESS, DISCOVER, DISCOVER_DINERS, EBT, JCB, UNION_PAY, SQUARE_GIFT_CARD_V2,
  INTERAC, SQUARE_CAPITAL_CARD, EFTPOS, FELICA, BRAND_UNKNOWN
}

enum class CardIssuerBank { BANK_UNKNOWN }

data class CardDescription(
  val brand: CardBrand,
  val last4: String,
  val cardholderName: String,
  val issuerBank: CardIssuerBank,
  val applicationId: String?,
  val applicationLabel: String?,
  val expirationMonth: String?,
  val expirationYear: String?,
  val countryCode: String?
)

class FirmwareAssetInfo

object PowerFeatureOutput {
  enum class BatteryMode { BATTERY_MODE_CHARGED }
}

object SystemFeatureOutput {
  class ReaderNotification
  class ReaderCapability
}

sealed class ReaderMessage {
  abstract class ReaderInput : ReaderMessage()
  abstract class ReaderOutput : ReaderMessage()
}

sealed class PaymentFeatureMessage : ReaderMessage.ReaderInput() {
  class StartEmvPaymentInteraction : PaymentFeatureMessage()
  data class ProcessARPC(val arpcData: List<Byte>) : PaymentFeatureMessage()
  data class CancelPayment(val reason: String) : PaymentFeatureMessage()
}

sealed class PaymentFeatureOutput : ReaderMessage.ReaderOutput() {
  enum class CardAction { None }

  enum class PaymentResult { Success }

  data class PaymentFeatureResult(
    val result: PaymentResult,
    val message: PaymentFeatureMessage
  ) : PaymentFeatureOutput()

  sealed class EmvPaymentFeatureOutput : PaymentFeatureOutput() {
    enum class OnPaymentCompleteResult { SuccessIccApprove, FailureIccDecline }

    enum class StandardPaymentMessage { Approved, Declined, ProcessingError }

    data class OnCardPresenceChanged(val cardPresent: Boolean, val wasTimeout: Boolean) : EmvPaymentFeatureOutput()

    data class OnEmvAuthRequest(
      val emvTransactionData: List<Byte>,
      val hasPromoCode: Boolean,
      val cardDescription: CardDescription
    ) : EmvPaymentFeatureOutput()

    data class OnContactlessEmvAuthRequest(
      val emvTransactionData: List<Byte>,
      val hasPromoCode: Boolean,
      val cardDescription: CardDescription
    ) : EmvPaymentFeatureOutput()

    data class OnPaymentComplete(
      val finalTransactionData: List<Byte>,
      val result: OnPaymentCompleteResult,
      val timeout: Boolean,
      val cardDescription: CardDescription,
      val displayMessage: StandardPaymentMessage,
      val receiptMessage: List<String>,
      val cardAction: CardAction
    ) : EmvPaymentFeatureOutput()
  }
}

interface SingleCardreaderMessenger {
  val responses: Observable<ReaderMessage.ReaderOutput>
  fun send(message: ReaderMessage.ReaderInput)
  fun submit(message: ReaderMessage.ReaderInput): Single<ReaderMessage.ReaderOutput>
  fun connectionId(): CardreaderConnectionId
}
