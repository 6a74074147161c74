/*
 * Supplies the mock Cardreaders and SwipeBus to the payments SDK environment. Construction first
 * checks versions, then builds the Dagger component, stores its cardreaders and swipe bus in
 * fields, and registers the component with MockReaderSdkFactory. The two provide methods then
 * return those stored instances.
 */
package com.squareup.sdk.mobilepayments.mockreader

import android.app.Application
import com.squareup.cardreaders.Cardreaders
import com.squareup.sdk.mobilepayments.environment.MockReaderProvider
import com.squareup.sdk.mobilepayments.mockreader.factories.MockReaderSdkFactory
import com.squareup.sdk.mobilepayments.mockreader.impl.wiring.BuildConfig
import com.squareup.wavpool.swipe.SwipeBus

internal class RealMockReaderProvider(application: Application, mobilePaymentsSdkVersion: String) : MockReaderProvider {
  private val mockCardreaders: Cardreaders
  private val mockSwipeBus: SwipeBus

  init {
    val mockReaderVersion = BuildConfig.MOCKREADER_VERSION
    // Any string mismatch fails construction with IllegalStateException before a component is
    // built or registered.
    if (mockReaderVersion != mobilePaymentsSdkVersion) {
      throw IllegalStateException(
        "Mobile Payments SDK version doesn't match MockReader UI version. " +
            "Mobile Payments SDK: $mobilePaymentsSdkVersion, MockReader UI: $mockReaderVersion"
      )
    }

    // Set up the mock SDK cardreaders component.
    val mockSdk = MockReaderComponentFactory.create(application)

    mockCardreaders = mockSdk.cardreaders()
    mockSwipeBus = mockSdk.swipeBus()

    // Must run before MockReaderManager is used, since its accessors throw until a factory is
    // registered here.
    MockReaderSdkFactory.initialize(mockSdk)
  }

  override fun provideCardreaders(): Cardreaders = mockCardreaders

  override fun provideSwipeBus(): SwipeBus = mockSwipeBus
}
