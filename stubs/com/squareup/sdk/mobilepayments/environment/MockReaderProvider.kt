// Stand-in for Square's Mobile Payments SDK: what the SDK takes from a loaded MockReader.
package com.squareup.sdk.mobilepayments.environment

import com.squareup.cardreaders.Cardreaders
import com.squareup.wavpool.swipe.SwipeBus

interface MockReaderProvider {
  fun provideCardreaders(): Cardreaders
  fun provideSwipeBus(): SwipeBus
}
