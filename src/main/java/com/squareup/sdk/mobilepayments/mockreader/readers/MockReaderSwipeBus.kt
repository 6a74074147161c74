/*
 * Simulates magstripe swipes for a mock reader by turning a MockCard's behavior into swipe events
 * and publishing them on in-memory relays instead of reader hardware. swipe picks a card-data
 * outcome, builds a Card through createCard, and calls the overridden post methods, which push
 * onto successfulSwipeRelay or failedSwipeRelay. Subscribers reach those relays through the Danger
 * object returned by DANGERdoNotUseDirectly. isInPayment turns true when something subscribes to
 * successful swipes and false when such a subscription is disposed. Because both relays are
 * PublishRelays, a swipe posted while nobody is subscribed is dropped.
 */
package com.squareup.sdk.mobilepayments.mockreader.readers

import android.util.Base64
import androidx.annotation.VisibleForTesting
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.Pan
import com.squareup.cardreader.CardReaderId
import com.squareup.cardreader.CardreaderType
import com.squareup.dagger.AppScope
import com.squareup.dagger.SingleIn
import com.squareup.sdk.mobilepayments.core.toSquareBrand
import com.squareup.sdk.mobilepayments.mockreader.card.MockCard
import com.squareup.sdk.mobilepayments.mockreader.card.MockCardBehavior.Failure.BadSwipe
import com.squareup.sdk.mobilepayments.mockreader.card.MockCardBehavior.Failure.CardDeclined
import com.squareup.sdk.mobilepayments.mockreader.card.MockCardBehavior.Failure.CardExpired
import com.squareup.sdk.mobilepayments.mockreader.card.MockCardBehavior.Success
import com.squareup.sdk.mobilepayments.mockreader.card.MockReaderCardData
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReader.MagstripeReader
import com.squareup.wavpool.swipe.SwipeBus
import com.squareup.wavpool.swipe.SwipeBus.Danger
import com.squareup.wavpool.swipe.SwipeEvents.FailedSwipe
import com.squareup.wavpool.swipe.SwipeEvents.SuccessfulSwipe
import io.reactivex.Observable
import javax.inject.Inject
import shadow.com.squareup.Card

/**
 * This MockReaderSwipeBus extends SwipeBus, but routes swipes through its own internal relays.
 * This allows the mock reader to simulate magstripe swipes.
 */
@SingleIn(AppScope::class)
class MockReaderSwipeBus @Inject constructor() : SwipeBus() {
  private val successfulSwipeRelay = PublishRelay.create<SuccessfulSwipe>()
  /**
   * The flag follows the latest subscribe or dispose rather than counting subscribers.
   */
  private val successfulSwipeObservable =
    successfulSwipeRelay
      .doOnSubscribe { isInPayment.accept(true) }
      .doOnDispose { isInPayment.accept(false) }
  private val failedSwipeRelay = PublishRelay.create<FailedSwipe>()
  /**
   * Starts false, and as a BehaviorRelay it hands its latest value to each new subscriber.
   */
  val isInPayment: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

  /**
   * One builder is reused by every createCard call, so pan, name and input type stay the same
   * across cards and only brand and track data change.
   */
  private val cardBuilder: Card.Builder = Card.Builder()
    .pan(Pan.fromUnmaskedDigits(MOCK_PAN))
    .name(MOCK_NAME)
    .inputType(Card.InputType.R4_ENCRYPTED_TRACK)

  /**
   * Declined and expired cards still post a SuccessfulSwipe, because the read itself succeeded and
   * the outcome travels only in the track data; behaviors not listed post nothing.
   */
  fun swipe(reader: MagstripeReader, mockCard: MockCard) {
    when (mockCard.behavior) {
      is Success -> {
        post(
          SuccessfulSwipe(
            CardReaderId(reader.hashCode()),
            createCard(mockCard.brand, MockReaderCardData.CARD_OK),
            true,
            false,
            CardreaderType.R4
          )
        )
      }
      is CardDeclined -> {
        post(
          SuccessfulSwipe(
            CardReaderId(reader.hashCode()),
            createCard(mockCard.brand, MockReaderCardData.CARD_DECLINED),
            true,
            false,
            CardreaderType.R4
          )
        )
      }
      is CardExpired -> {
        post(
          SuccessfulSwipe(
            CardReaderId(reader.hashCode()),
            createCard(mockCard.brand, MockReaderCardData.CARD_EXPIRED),
            true,
            false,
            CardreaderType.R4
          )
        )
      }
      is BadSwipe -> {
        post(
          FailedSwipe.fromSwipeStraight(true)
        )
      }
      else -> Unit
    }
  }

  override fun post(event: SuccessfulSwipe) {
    successfulSwipeRelay.accept(event)
  }

  override fun post(event: FailedSwipe) {
    failedSwipeRelay.accept(event)
  }

  /**
   * Each call returns a new Danger object, but all of them read the same two relays.
   */
  override fun DANGERdoNotUseDirectly(): Danger {
    return object : Danger() {
      override fun successfulSwipes(): Observable<SuccessfulSwipe> = successfulSwipeObservable

      override fun failedSwipes(): Observable<FailedSwipe> = failedSwipeRelay
    }
  }

  @VisibleForTesting
  internal fun createCard(
    brand: com.squareup.sdk.mobilepayments.payment.Card.Brand,
    behavior: MockReaderCardData
  ): Card {
    // For example, brand name VISA with behavior printed as CARD_OK gives "visa-card-ok", which is
    // then Base64-encoded without line breaks.
    val brandAndBehaviourString =
      "${brand.toSquareBrand().name}-$behavior".lowercase().replace("_", "-")
    return cardBuilder
      .brand(brand.toSquareBrand())
      .trackData(
        brandAndBehaviourString.toByteArray().let { Base64.encodeToString(it, Base64.NO_WRAP) }
      )
      .build()
  }

  companion object {
    private const val MOCK_PAN = "411111111111"
    private const val MOCK_NAME = "Mock User"
  }
}
