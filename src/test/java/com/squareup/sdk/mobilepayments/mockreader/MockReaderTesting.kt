package com.squareup.sdk.mobilepayments.mockreader

import android.app.Application
import com.squareup.sdk.mobilepayments.environment.MockReaderProvider
import com.squareup.sdk.mobilepayments.mockreader.factories.MockReaderSdkFactory
import com.squareup.sdk.mobilepayments.mockreader.readers.ContactlessState
import com.squareup.sdk.mobilepayments.mockreader.readers.MagstripeState
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReader
import org.robolectric.RuntimeEnvironment

/** Clears the process-wide state: no provider yet, both readers disconnected. */
fun resetMockReader() {
  // Sets the private static field to null, so the managers are unavailable until a provider is
  // loaded again.
  MockReaderSdkFactory::class.java.getDeclaredField("sdkFactoryMockReader")
    .apply { isAccessible = true }
    .set(null, null)
  MockReader.MagstripeReader.setState(MagstripeState.DISCONNECTED)
  MockReader.ContactlessAndChipReader.setState(ContactlessState.DISCONNECTED)
  // The inserted-card flag is reset separately from the reader states.
  MockReader.ContactlessAndChipReader.cardInserted = false
}

/** Loads MockReader as the SDK does: by reflection, with the application and the SDK's version. */
fun loadMockReader(version: String = "2.5.0"): MockReaderProvider =
  Class.forName("com.squareup.sdk.mobilepayments.mockreader.RealMockReaderProvider")
    .getDeclaredConstructor(Application::class.java, String::class.java)
    .newInstance(RuntimeEnvironment.getApplication(), version) as MockReaderProvider
