/*
 * Tests how the SDK gets the mock reader: the provider it loads by reflection hands out the same
 * cardreaders and swipe bus that the managers drive. A provider built for another SDK version is
 * refused, and the managers cannot be fetched before a provider exists.
 */
package com.squareup.sdk.mobilepayments.mockreader

import com.squareup.cardreaders.Cardreader.Connected.ConnectedMagstripe
import com.squareup.sdk.mobilepayments.mockreader.card.MockCard
import com.squareup.sdk.mobilepayments.mockreader.managers.MockReaderManager
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReader.MagstripeReader
import java.lang.reflect.InvocationTargetException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MockReaderProviderTest {
  /**
   * Clears any provider left by an earlier test, because the provider is kept for the whole
   * process.
   */
  @Before fun setUp() = resetMockReader()

  @Test fun `the SDK gets the cardreaders and swipe bus that the managers drive`() {
    val provider = loadMockReader()
    // The swipe bus is subscribed before the swipe, so the single swipe is recorded.
    val swipes = provider.provideSwipeBus().DANGERdoNotUseDirectly().successfulSwipes().test()

    MockReaderManager.getMagstripeReaderManager().connect(MagstripeReader)
    MockReaderManager.getMagstripeReaderManager().swipe(MagstripeReader, MockCard())

    val readers = provider.provideCardreaders().cardreadersState.blockingFirst().allCardreaders
    assertTrue(readers.single() is ConnectedMagstripe)
    swipes.assertValueCount(1)
  }

  @Test fun `another SDK version is refused and leaves the managers unavailable`() {
    // The constructor runs through reflection, so its IllegalStateException comes back wrapped in
    // InvocationTargetException; "2.4.0" differs from the default "2.5.0" that loadMockReader
    // passes.
    val error = assertThrows(InvocationTargetException::class.java) { loadMockReader("2.4.0") }
    assertTrue(error.cause is IllegalStateException)
    // After the refused load, no provider is kept, so the managers still throw.
    assertThrows(IllegalStateException::class.java) { MockReaderManager.getMagstripeReaderManager() }
  }

  @Test fun `the managers need the provider first`() {
    val error = assertThrows(IllegalStateException::class.java) {
      MockReaderManager.getContactlessAndChipReaderManager()
    }
    // The message refers to ReaderSdk#initialize because, for the SDK, loading the provider
    // happens there.
    assertEquals("Must call ReaderSdk#initialize with a sandbox application id first.", error.message)
  }
}
