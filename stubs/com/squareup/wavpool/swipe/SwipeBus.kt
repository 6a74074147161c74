// Stand-in for Square's card-reader library (wavpool swipe): the bus that carries magstripe swipes to the SDK.
package com.squareup.wavpool.swipe

import com.squareup.cardreader.CardReaderId
import com.squareup.cardreader.CardreaderType
import com.squareup.wavpool.swipe.SwipeEvents.FailedSwipe
import com.squareup.wavpool.swipe.SwipeEvents.SuccessfulSwipe
import io.reactivex.Observable
import shadow.com.squareup.Card

abstract class SwipeBus {
  abstract fun post(event: SuccessfulSwipe)
  abstract fun post(event: FailedSwipe)
  abstract fun DANGERdoNotUseDirectly(): Danger

  abstract class Danger {
    abstract fun successfulSwipes(): Observable<SuccessfulSwipe>
    abstract fun failedSwipes(): Observable<FailedSwipe>
  }
}

object SwipeEvents {
  data class SuccessfulSwipe(
    val cardReaderId: CardReaderId,
    val card: Card,
    val swipeStraight: Boolean,
    val isFallback: Boolean,
    val readerType: CardreaderType
  )

  data class FailedSwipe(val swipeStraight: Boolean) {
    companion object {
      @JvmStatic
      fun fromSwipeStraight(swipeStraight: Boolean) = FailedSwipe(swipeStraight)
    }
  }
}
