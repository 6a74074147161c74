/*
 * Simulates the card-reader layer in memory so payments can run without hardware. Readers
 * registered with addDiscoverableReader appear in a scan from discoverBleCardreaders and move to
 * the connected list on connect. connectContactlessAndChip and connectMagstripe add readers
 * directly, while forget and the disconnect helpers remove them. Each change to the connected list
 * is pushed through cardreadersStateRelay as a CardreadersState carrying the reason, and the scan
 * relay mirrors whatever is still discoverable. Readers are matched by identifier name, except in
 * getBleReaderWith, which matches by address.
 */
package com.squareup.sdk.mobilepayments.mockreader.readers

import com.jakewharton.rxrelay2.BehaviorRelay
import com.squareup.btscan.BtOperationResult
import com.squareup.btscan.BtOperationResult.Failed.AlreadyRunning
import com.squareup.cardreader.CardreaderType
import com.squareup.cardreaders.Cardreader
import com.squareup.cardreaders.Cardreader.Connected.ConnectedMagstripe
import com.squareup.cardreaders.CardreaderConnectionId
import com.squareup.cardreaders.CardreaderFeatures
import com.squareup.cardreaders.CardreaderIdentifier
import com.squareup.cardreaders.CardreaderIdentifier.AudioCardreaderIdentifier
import com.squareup.cardreaders.CardreaderIdentifier.BleCardreaderIdentifier
import com.squareup.cardreaders.CardreaderIdentifier.TcpCardreaderIdentifier
import com.squareup.cardreaders.CardreaderInitParameters
import com.squareup.cardreaders.Cardreaders
import com.squareup.cardreaders.Cardreaders.CardreadersState
import com.squareup.cardreaders.Cardreaders.InitializationStatus
import com.squareup.cardreaders.FeatureFlagNotifier
import com.squareup.cardreaders.PairingState
import com.squareup.cardreaders.SecureSessionType
import com.squareup.cdx.storeandforward.CardreadersStoreAndForwardSettingsProvider
import com.squareup.dagger.AppScope
import com.squareup.dagger.SingleIn
import com.squareup.payment.OfflineModeMonitor
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderPairingResult.Failure
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderPairingResult.Failure.NoSuchReaderFound
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderPairingResult.Failure.ReaderAlreadyConnected
import com.squareup.sdk.mobilepayments.mockreader.readers.MockReaderPairingResult.Success
import com.squareup.util.Objects
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Provider
import org.threeten.bp.LocalTime

/**
 * Flattens the discoverable map to its identifiers in the map's iteration order, the form the scan
 * relay emits.
 */
internal fun Map<String, BleCardreaderIdentifier>.valuesToList() =
  map { it.value }

/**
 * True when any reader in the list has an identifier with the same name; type and address are
 * ignored, so a BLE and an audio identifier sharing a name count as the same reader.
 */
internal fun findReaderWith(cardreaders: List<Cardreader>, cardReaderIdentifier: CardreaderIdentifier) =
  cardreaders.any { it.identifier.name == cardReaderIdentifier.name }

/**
 * Returns a mock [ConnectedMagstripe] with dummy data.
 */
internal fun toConnectedMagstripe(cardreaderIdentifier: AudioCardreaderIdentifier): ConnectedMagstripe {
  // Connection id is always 1 here, so two connected magstripe readers carry the same id.
  val connectionId = CardreaderConnectionId(
    id = 1,
    readerIdentifier = cardreaderIdentifier,
  )
  // Always reported as an R4 with an empty firmware version and the swipe-only feature set below.
  return ConnectedMagstripe(
    connectionId = connectionId,
    type = CardreaderType.R4,
    firmwareVersion = "",
    address = "device-id",
    _cardreaderFeatures = mockR4CardreaderFeatures,
  )
}

/**
 * Feature set for the magstripe reader: swipes are the only enabled capability, with no battery,
 * EMV, contactless or secure session.
 */
internal val mockR4CardreaderFeatures = object : CardreaderFeatures {
  override val supportsEmvDips: Boolean = false
  override val supportsEmvTaps: Boolean = false
  override val supportsEmvStoreAndForward: Boolean = false
  override val supportsSwipes: Boolean = true
  override val supportsTmnTaps: Boolean = false
  override val hasBattery: Boolean = false
  override val secureSessionType: SecureSessionType = SecureSessionType.None
  override val supportsNfcTimeouts: Boolean = false
  override val supportsFirmwareUpdate: Boolean = false
  override val supportsTamper: Boolean = false
  override val supportsCoreDump: Boolean = false
  override val supportsRecord: Boolean = false
  override val supportsAppleVas: Boolean = false
  override val supportsSpeDrivenPaymentVolume: Boolean = false
  override val supportsReadNfcPayload: Boolean = false
  override val hasWirelessSignalStrength: Boolean = false
}

/**
 * delayTimeMs delays each list that a BLE scan emits.
 */
@SingleIn(AppScope::class)
class MockCardreaders(
  private val delayTimeMs: Int,
  var paymentVolumePercent: Int = 0,
  var firmwareUpdateLocalTime: LocalTime? = null,
  var reducedChargingMode: Boolean? = null
) : Cardreaders {
  /**
   * Injected instances use the 2000 ms default scan delay.
   */
  @Inject constructor() : this(DEFAULT_DELAY_TIME_MS)

  /**
   * Connected readers, both BLE and magstripe; every state this class emits is built from this
   * list.
   */
  private val listOfConnectedReaders = mutableListOf<Cardreader>()
  /**
   * Readers a scan can find, keyed by identifier name, so adding a second identifier with the same
   * name replaces the first.
   */
  private val discoverableReaders = mutableMapOf<String, BleCardreaderIdentifier>()

  /**
   * Starts with the empty connected list and NoChange, so currentCardreadersState always has a
   * value for its non-null assertion.
   */
  private val cardreadersStateRelay: BehaviorRelay<CardreadersState> =
    BehaviorRelay.createDefault(
        CardreadersState(
            listOfConnectedReaders,
            CardreadersState.StateUpdateReason.NoChange
        )
    )

  /**
   * As a BehaviorRelay it replays the latest discoverable list to each new scan subscriber.
   */
  private val fakeBleScanRelay: BehaviorRelay<List<BleCardreaderIdentifier>> =
    BehaviorRelay.createDefault<List<BleCardreaderIdentifier>>(emptyList())

  override val cardreadersState: Observable<CardreadersState> = cardreadersStateRelay
  override val currentCardreadersState: CardreadersState get() = cardreadersStateRelay.value!!

  override fun initialize(params: CardreaderInitParameters) {
  }

  override fun isInitialized(): Boolean {
    return true
  }

  override fun retrySecureSession(cardreader: CardreaderIdentifier?) {
  }

  /**
   * Emits an empty state and then clears the list; discoverableReaders is left untouched, so
   * readers registered earlier can still be found by a later scan.
   */
  override fun destroy() {
    cardreadersStateRelay.accept(CardreadersState(listOf(), CardreadersState.StateUpdateReason.NoChange))
    fakeBleScanRelay.accept(emptyList())
    listOfConnectedReaders.clear()
  }

  /**
   * Each scan emission is delayed by delayTimeMs, and timeout ends the stream quietly once
   * timeoutMillis pass without an item. Example: with the 2000 ms default and timeoutMillis 1000,
   * the first list would arrive after the timeout, so the stream completes empty; with
   * timeoutMillis 5000 it delivers the list at about 2 s and completes about 5 s later unless more
   * lists arrive.
   */
  override fun discoverBleCardreaders(timeoutMillis: Int):
      BtOperationResult<Observable<List<BleCardreaderIdentifier>>> {
    val debouncedObservable = BtOperationResult.Success(
        fakeBleScanRelay
            .delay(delayTimeMs.toLong(), TimeUnit.MILLISECONDS)
            .timeout(timeoutMillis.toLong(), TimeUnit.MILLISECONDS, Observable.empty())
    )
    // Pushing the list after building the observable still reaches subscribers, because the chain
    // subscribes lazily and the relay replays its latest value.
    fakeBleScanRelay.accept(discoverableReaders.valuesToList())

    return debouncedObservable
  }

  override fun cancelBleDiscovery() {
  }

  override fun connect(cardreader: BleCardreaderIdentifier):
      BtOperationResult<Observable<PairingState>> {
    // An unknown name and an already connected reader both return AlreadyRunning, so callers
    // cannot tell the two apart from the result.
    val readerInfo = discoverableReaders[cardreader.name] ?: return AlreadyRunning
    if (findReaderWith(listOfConnectedReaders, readerInfo)) {
      return AlreadyRunning
    }
    // Removing the reader from the discoverable set and republishing keeps it out of later scan
    // results.
    discoverableReaders.remove(readerInfo.name)
    fakeBleScanRelay.accept(discoverableReaders.valuesToList())
    // Connects with the caller's identifier rather than the stored one; the two share only the
    // name key.
    addBleReader(cardreader)
    // Pairing is reported as complete at once, as a single Connected state.
    return BtOperationResult.Success(Observable.just(PairingState.Connected))
  }

  override fun disconnect(cardreader: BleCardreaderIdentifier) {
    // Throws on every call; forget is the removal path in this class.
    throw IllegalStateException("Deprecated method disconnect() should not be used in MPSDK")
  }

  /**
   * Does nothing when no connected reader has this name; the forgotten reader is not put back into
   * discoverableReaders.
   */
  override fun forget(cardreader: BleCardreaderIdentifier) {
    val cardReader = listOfConnectedReaders.firstOrNull { it.identifier.name == cardreader.name }
        ?: return
    listOfConnectedReaders.remove(cardReader)
    cardreadersStateRelay.accept(
        CardreadersState(
            listOfConnectedReaders,
            CardreadersState.StateUpdateReason.CardreaderRemoved(cardReader)
        )
    )
  }

  override fun reboot(cardreader: BleCardreaderIdentifier) {}

  /**
   * Each read builds a new observable that emits a single Initialized status and completes, so
   * callers never need to call initialize first.
   */
  override val initializationState: Observable<InitializationStatus>
    get() {
      // Create a stub version of all the parameters we don't use to the real object.
      val storeAndForwardSettingsProvider =
        object : CardreadersStoreAndForwardSettingsProvider by Objects.stub<CardreadersStoreAndForwardSettingsProvider>() {}
      // This provider builds a new notifier stub on every get.
      val featureFlagNotifier = Provider<FeatureFlagNotifier> {
        object : FeatureFlagNotifier by Objects.stub<FeatureFlagNotifier>() {}
      }
      val offlineModeMonitorStub = Provider<OfflineModeMonitor> { OfflineModeMonitorStub() }
      return Observable.just(
          InitializationStatus.Initialized(
              CardreaderInitParameters(
                  EmptyLocalFeatureFlags,
                  EmptyServerFeatureFlags,
                  0,
                  0,
                  null,
                  "merchant",
                  true,
                  storeAndForwardSettingsProvider,
                  offlineModeMonitorStub,
                  featureFlagNotifier
              )
          )
      )
    }

  /**
   * Requires identifier.address to be a decimal integer string, because toInt throws
   * NumberFormatException otherwise. Example: address "7" gives a messenger with connection id 7
   * and a reader named "7 MOCK".
   */
  private fun addBleReader(identifier: BleCardreaderIdentifier) {
    val messenger = MockReaderCardMessenger(identifier.address.toInt(), identifier)
    val mockReader =
        MockReaderConnectedSmart(
            identifier,
            CardreaderType.R12,
            MOCK_READER_NAME_FORMAT.format(identifier.address),
            mockReaderCardMessenger = messenger
        )
    // getBleReaderWith casts BLE entries to MockReaderConnectedSmart, which holds because this is
    // the only place that adds BLE readers.
    listOfConnectedReaders.add(mockReader)
    cardreadersStateRelay.accept(
        CardreadersState(
            listOfConnectedReaders,
            CardreadersState.StateUpdateReason.CardreaderAdded(mockReader)
        )
    )
  }

  /**
   * Re-emits the unchanged list with NoChange, so subscribers receive a fresh state without any
   * reader being added or removed.
   */
  fun updateAfterInsertionChange() {
    cardreadersStateRelay.accept(
        CardreadersState(
            listOfConnectedReaders,
            CardreadersState.StateUpdateReason.NoChange
        )
    )
  }

  fun connectMagstripe(
      cardreaderIdentifier: AudioCardreaderIdentifier
  ): MockReaderPairingResult {
    // Returns ReaderAlreadyConnected when any connected reader already has this name, whether BLE
    // or audio.
    if (!findReaderWith(listOfConnectedReaders, cardreaderIdentifier)) {
      val magstripeCardReader = toConnectedMagstripe(cardreaderIdentifier)
      listOfConnectedReaders.add(magstripeCardReader)
      cardreadersStateRelay.accept(
          CardreadersState(
              listOfConnectedReaders,
              CardreadersState.StateUpdateReason.CardreaderAdded(magstripeCardReader)
          )
      )
      return Success
    } else {
      return Failure.ReaderAlreadyConnected
    }
  }

  fun disconnectMagstripe(
      cardreaderIdentifier: AudioCardreaderIdentifier
  ): MockReaderPairingResult {
    if (findReaderWith(listOfConnectedReaders, cardreaderIdentifier)) {
      // Rebuilds the same value connectMagstripe added and removes the list entry equal to it; the
      // removal event carries the rebuilt value.
      val magstripeCardReader = toConnectedMagstripe(cardreaderIdentifier)
      listOfConnectedReaders.remove(magstripeCardReader)
      cardreadersStateRelay.accept(
          CardreadersState(
              listOfConnectedReaders,
              CardreadersState.StateUpdateReason.CardreaderRemoved(magstripeCardReader)
          )
      )
      return Success
    } else {
      return NoSuchReaderFound
    }
  }

  /**
   * Delegates to forget, which removes the reader by name and emits the CardreaderRemoved state.
   */
  fun disconnectContactlessAndChip(
      cardreaderIdentifier: BleCardreaderIdentifier
  ): MockReaderPairingResult {
    if (findReaderWith(listOfConnectedReaders, cardreaderIdentifier)) {
      this.forget(cardreaderIdentifier)
      return Success
    } else {
      return NoSuchReaderFound
    }
  }

  fun connectContactlessAndChip(
      cardreaderIdentifier: BleCardreaderIdentifier
  ): MockReaderPairingResult {
    // Unlike connect, this ignores discoverableReaders: the reader need not be discoverable, and
    // it stays discoverable afterwards.
    if (!findReaderWith(listOfConnectedReaders, cardreaderIdentifier)) {
      this.addBleReader(cardreaderIdentifier)
      return Success
    } else {
      return ReaderAlreadyConnected
    }
  }

  /**
   * Only registers the reader; scan subscribers see it at the next republish of the list, which
   * discoverBleCardreaders and connect perform.
   */
  fun addDiscoverableReader(cardreaderIdentifier: BleCardreaderIdentifier) {
    discoverableReaders[cardreaderIdentifier.name] = cardreaderIdentifier
  }

  companion object {
    const val MOCK_READER_NAME_FORMAT = "%s MOCK"
    const val DEFAULT_DELAY_TIME_MS = 2000
  }

  /**
   * Reports success without storing the name.
   */
  override fun updateReaderName(
    cardreader: BleCardreaderIdentifier,
    name: String
  ): Boolean = true

  override fun connectTcpReader(cardreader: TcpCardreaderIdentifier) {}

  override fun disconnectTcpReader(cardreader: TcpCardreaderIdentifier) {}

  override fun connectAllReaders() = Unit
  override fun disconnectAllReaders() = Unit
  /**
   * Looks up a connected BLE reader by address rather than by name, and returns null when none
   * matches.
   */
  internal fun getBleReaderWith(id: String): MockReaderConnectedSmart? {
    return listOfConnectedReaders.firstOrNull {
      val cardreaderInfo = it.identifier

      cardreaderInfo is BleCardreaderIdentifier && cardreaderInfo.address == id
    } as MockReaderConnectedSmart?
  }
}
