/*
 * Simulates the message channel of one mock chip and contactless reader, emitting reader outputs
 * on a single relay that callers watch through responses. Test code starts a payment with
 * insertCard or startContactlessPayment, which store the card and emit an EMV authorization
 * request. The caller then sends ProcessARPC, and the stored card together with the ARPC bytes
 * decides the OnPaymentComplete outcome. CancelPayment is answered with a success result, and
 * other inputs produce no output. cardInserted and currentMockCard carry state between these
 * calls, so a ProcessARPC before any card is stored fails.
 */
package com.squareup.sdk.mobilepayments.mockreader.readers

import android.util.Base64
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.cardreader.PaymentFeatureMessage.CancelPayment
import com.squareup.cardreader.PaymentFeatureMessage.ProcessARPC
import com.squareup.cardreader.PaymentFeatureMessage.StartEmvPaymentInteraction
import com.squareup.cardreader.PaymentFeatureOutput.CardAction
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnCardPresenceChanged
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnContactlessEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnPaymentComplete
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnPaymentCompleteResult
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.StandardPaymentMessage
import com.squareup.cardreader.PaymentFeatureOutput.PaymentFeatureResult
import com.squareup.cardreader.PaymentFeatureOutput.PaymentResult
import com.squareup.cardreader.ReaderMessage.ReaderInput
import com.squareup.cardreader.ReaderMessage.ReaderOutput
import com.squareup.cardreader.SingleCardreaderMessenger
import com.squareup.cardreaders.CardreaderConnectionId
import com.squareup.cardreaders.CardreaderIdentifier
import com.squareup.sdk.mobilepayments.core.toSquareBrand
import com.squareup.sdk.mobilepayments.mockreader.card.MockCard
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

internal class MockReaderCardMessenger(
  connectionId: Int,
  identifier: CardreaderIdentifier
) : SingleCardreaderMessenger {

  /**
   * Built once from the constructor values and returned unchanged by connectionId.
   */
  private val cardreaderConnectionId = CardreaderConnectionId(connectionId, identifier)

  /**
   * PublishRelay keeps no history, so an output reaches only subscribers already attached; submit
   * depends on this ordering.
   */
  private val paymentRelay: PublishRelay<ReaderOutput> = PublishRelay.create()

  // Cache card alongside the Auth request data
  private var currentMockCard: MockCard? = null

  /**
   * Blocks a second insertCard and any contactless start until removeCard resets it.
   */
  var cardInserted = false

  override fun send(message: ReaderInput) {
    when (message) {

      is StartEmvPaymentInteraction -> {
        // no-op
      }

      is ProcessARPC -> {
        // Needs a card stored by insertCard or startContactlessPayment; removeCard does not clear
        // it, so the last stored card is reused.
        if (currentMockCard == null) {
          throw IllegalStateException("Mock card cannot be null")
        }
        paymentRelay.accept(paymentComplete(currentMockCard!!, message.arpcData))
      }

      is CancelPayment -> {
        // Cancellation always succeeds and echoes a CancelPayment tagged with this class name.
        paymentRelay.accept(
          PaymentFeatureResult(
            result = PaymentResult.Success,
            message = CancelPayment("MockReaderCardMessenger.cancel-payment")
          )
        )
      }
      else -> {
        // Inputs not handled above are logged as warnings and get no response.
        Log.w("MockReaderCardMessenger", "Unsupported ReaderInput: $message")
      }
    }
  }

  override val responses: Observable<ReaderOutput> = paymentRelay

  /**
   * mergeWith subscribes to responses before the action runs send, so an output that send emits
   * synchronously is caught, and firstOrError yields it. An exception from send, such as the
   * missing-card case, becomes the Single's error, while inputs that emit nothing leave the Single
   * waiting for the next output from another source.
   */
  override fun submit(message: ReaderInput): Single<ReaderOutput> {
    return responses.mergeWith(Completable.fromAction { send(message) }).firstOrError()
  }

  /**
   * Emits card presence and then the auth request, in that order; calls made while a card is
   * inserted are ignored.
   */
  fun insertCard(mockCard: MockCard) {
    if (!cardInserted) {
      cardInserted = true
      currentMockCard = mockCard

      paymentRelay.accept(OnCardPresenceChanged(true, wasTimeout = false))
      val authRequest = OnEmvAuthRequest(
        emvTransactionData = mockreaderCipherText(
          brand = mockCard.brand.toSquareBrand(),
          mockReaderData = mockCard.behavior.toMockReaderCardData()
        ),
        hasPromoCode = false,
        cardDescription = mockCard.brand.toCardreaderBrand().createCardDescription()
      )
      paymentRelay.accept(authRequest)
    }
  }

  /**
   * Always emits card absence, even when no card was inserted.
   */
  fun removeCard() {
    cardInserted = false
    paymentRelay.accept(OnCardPresenceChanged(false, wasTimeout = false))
  }

  /**
   * Contactless path: stores the card and emits only the auth request, with no presence change and
   * without setting cardInserted.
   */
  fun startContactlessPayment(mockCard: MockCard) {
    if (!cardInserted) {
      currentMockCard = mockCard

      val authRequest = OnContactlessEmvAuthRequest(
        emvTransactionData = mockreaderCipherText(
          brand = mockCard.brand.toSquareBrand(),
          mockReaderData = mockCard.behavior.toMockReaderCardData()
        ),
        hasPromoCode = false,
        cardDescription = mockCard.brand.toCardreaderBrand().createCardDescription()
      )
      paymentRelay.accept(authRequest)
    }
  }

  override fun connectionId(): CardreaderConnectionId = cardreaderConnectionId

  private fun paymentComplete(mockCard: MockCard, arpcData: List<Byte>): OnPaymentComplete {
    // NO_WRAP keeps the Base64 text on one line, so it can equal the constants exactly.
    val base64Response = Base64.encodeToString(arpcData.toByteArray(), Base64.NO_WRAP)

    // Matching the first constant approves, matching the second declines, and any other ARPC data
    // declines with a processing-error message.
    val result = when (base64Response) {
      SANDBOX_FAKE_EMV_RESPONSE_DATA_SUCCESS ->
        OnPaymentCompleteResult.SuccessIccApprove to StandardPaymentMessage.Approved
      SANDBOX_FAKE_EMV_RESPONSE_DATA_FAILURE ->
        OnPaymentCompleteResult.FailureIccDecline to StandardPaymentMessage.Declined
      else ->
        OnPaymentCompleteResult.FailureIccDecline to StandardPaymentMessage.ProcessingError
    }
    // The final transaction data is built from the card in the same way as the auth request.
    return OnPaymentComplete(
      finalTransactionData = mockreaderCipherText(
        brand = mockCard.brand.toSquareBrand(),
        mockReaderData = mockCard.behavior.toMockReaderCardData()
      ),
      result = result.first,
      timeout = false,
      cardDescription = mockCard.brand.toCardreaderBrand().createCardDescription(),
      displayMessage = result.second,
      receiptMessage = listOf(),
      cardAction = CardAction.None
    )
  }

  @VisibleForTesting
  internal companion object {
    /**
     * Compared with the Base64 form of the ARPC data in paymentComplete.
     */
    const val SANDBOX_FAKE_EMV_RESPONSE_DATA_SUCCESS = "RkFLRV9FTVZfREFUQV9TVUNDRVNT"

    const val SANDBOX_FAKE_EMV_RESPONSE_DATA_FAILURE = "RkFLRV9FTVZfREFUQV9GQUlMVVJF"
  }
}
