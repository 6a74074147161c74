/*
 * Dagger component, kept once per application scope, that builds the mock reader graph from
 * MockReaderModule using an Application given at creation. It exposes the mock cardreaders and
 * swipe bus, and through MockReaderManagerFactory the two reader managers.
 */
package com.squareup.sdk.mobilepayments.mockreader

import android.app.Application
import com.squareup.dagger.AppScope
import com.squareup.dagger.SingleIn
import com.squareup.sdk.mobilepayments.mockreader.factories.MockReaderManagerFactory
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardreaders
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderSwipeBus
import dagger.BindsInstance
import dagger.Component

@SingleIn(AppScope::class)
@Component(
  modules = [
    MockReaderModule::class,
  ]
)
interface MockReaderComponent : MockReaderManagerFactory {
  fun cardreaders(): MockCardreaders
  fun swipeBus(): MockReaderSwipeBus

  @Component.Factory
  interface Factory {
    fun create(
      @BindsInstance application: Application
    ): MockReaderComponent
  }
}
