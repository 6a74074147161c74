/*
 * Builds the mock reader dependency graph. The factory takes an Application, checks that it is
 * non-null, and constructs a component whose initialize step wires scoped providers. Each provider
 * is wrapped in DoubleCheck, so each accessor returns one instance per component. Both manager
 * providers reuse the same card readers provider, and the magstripe manager also receives the
 * swipe bus, so all four accessors observe shared state.
 */
package com.squareup.sdk.mobilepayments.mockreader;

import android.app.Application;

import com.squareup.sdk.mobilepayments.mockreader.managers.ContactlessAndChipReaderManager;
import com.squareup.sdk.mobilepayments.mockreader.managers.MagstripeReaderManager;
import com.squareup.sdk.mobilepayments.mockreader.managers.RealContactlessAndChipReaderManager;
import com.squareup.sdk.mobilepayments.mockreader.managers.RealContactlessAndChipReaderManager_Factory;
import com.squareup.sdk.mobilepayments.mockreader.managers.RealMagstripeReaderManager;
import com.squareup.sdk.mobilepayments.mockreader.managers.RealMagstripeReaderManager_Factory;
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardreaders;
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardreaders_Factory;
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderSwipeBus;
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderSwipeBus_Factory;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DaggerMockReaderComponent {
  private DaggerMockReaderComponent() {
  }

  public static MockReaderComponent.Factory factory() {
    return new Factory();
  }

  private static final class Factory implements MockReaderComponent.Factory {
    @Override
    public MockReaderComponent create(Application application) {
      // A null Application throws here, before any component or provider is created.
      Preconditions.checkNotNull(application);
      return new MockReaderComponentImpl(application);
    }
  }

  private static final class MockReaderComponentImpl implements MockReaderComponent {
    private final MockReaderComponentImpl mockReaderComponentImpl = this;

    Provider<MockCardreaders> mockCardreadersProvider;

    Provider<RealContactlessAndChipReaderManager> realContactlessAndChipReaderManagerProvider;

    Provider<MockReaderSwipeBus> mockReaderSwipeBusProvider;

    Provider<RealMagstripeReaderManager> realMagstripeReaderManagerProvider;

    MockReaderComponentImpl(Application applicationParam) {

      initialize(applicationParam);

    }

    /**
     * Order matters: the card readers and swipe bus providers must be assigned before the manager
     * factories that take them are created, or those factories would capture null providers.
     */
    private void initialize(final Application applicationParam) {
      // DoubleCheck memoizes the first get(), so cardreaders() and both managers share one
      // MockCardreaders for the life of this component.
      this.mockCardreadersProvider = DoubleCheck.provider(MockCardreaders_Factory.create());
      this.realContactlessAndChipReaderManagerProvider = DoubleCheck.provider(RealContactlessAndChipReaderManager_Factory.create(mockCardreadersProvider));
      this.mockReaderSwipeBusProvider = DoubleCheck.provider(MockReaderSwipeBus_Factory.create());
      this.realMagstripeReaderManagerProvider = DoubleCheck.provider(RealMagstripeReaderManager_Factory.create(mockCardreadersProvider, mockReaderSwipeBusProvider));
    }

    @Override
    public ContactlessAndChipReaderManager contactlessAndChipReaderManager() {
      // The first call lazily constructs the manager and pulls the shared card readers. Later
      // calls return that same manager instance.
      return realContactlessAndChipReaderManagerProvider.get();
    }

    @Override
    public MagstripeReaderManager magstripeReaderManager() {
      // Building the magstripe manager on first call also creates the swipe bus if swipeBus() has
      // not already done so.
      return realMagstripeReaderManagerProvider.get();
    }

    @Override
    public MockCardreaders cardreaders() {
      return mockCardreadersProvider.get();
    }

    @Override
    public MockReaderSwipeBus swipeBus() {
      return mockReaderSwipeBusProvider.get();
    }
  }
}
