/*
 * Builds the generated Dagger component, passing the Application into its factory.
 */
package com.squareup.sdk.mobilepayments.mockreader

import android.app.Application

internal object MockReaderComponentFactory {
  fun create(application: Application): MockReaderComponent {
    return DaggerMockReaderComponent.factory()
        .create(application)
  }
}
