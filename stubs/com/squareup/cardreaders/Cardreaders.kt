// Stand-in for Square's card-reader library (com.squareup.cardreaders): the readers the SDK talks to,
// their state, and the Cardreaders service that MockReader implements.
package com.squareup.cardreaders

import com.squareup.btscan.BtOperationResult
import com.squareup.cardreader.CardreaderType
import com.squareup.cardreader.FirmwareAssetInfo
import com.squareup.cardreader.PowerFeatureOutput
import com.squareup.cardreader.ReaderMessage
import com.squareup.cardreader.SystemFeatureOutput
import com.squareup.cdx.storeandforward.CardreadersStoreAndForwardSettingsProvider
import com.squareup.cardreaders.CardreaderIdentifier.BleCardreaderIdentifier
import com.squareup.cardreaders.CardreaderIdentifier.TcpCardreaderIdentifier
import com.squareup.payment.OfflineModeMonitor
import io.reactivex.Observable
import javax.inject.Provider

interface Cardreaders {
  val cardreadersState: Observable<CardreadersState>
  val currentCardreadersState: CardreadersState
  val initializationState: Observable<InitializationStatus>

  fun initialize(params: CardreaderInitParameters)
  fun isInitialized(): Boolean
  fun retrySecureSession(cardreader: CardreaderIdentifier?)
  fun destroy()
  fun discoverBleCardreaders(timeoutMillis: Int): BtOperationResult<Observable<List<BleCardreaderIdentifier>>>
  fun cancelBleDiscovery()
  fun connect(cardreader: BleCardreaderIdentifier): BtOperationResult<Observable<PairingState>>
  fun disconnect(cardreader: BleCardreaderIdentifier)
  fun forget(cardreader: BleCardreaderIdentifier)
  fun reboot(cardreader: BleCardreaderIdentifier)
  fun updateReaderName(cardreader: BleCardreaderIdentifier, name: String): Boolean
  fun connectTcpReader(cardreader: TcpCardreaderIdentifier)
  fun disconnectTcpReader(cardreader: TcpCardreaderIdentifier)
  fun connectAllReaders()
  fun disconnectAllReaders()

  data class CardreadersState(
    val allCardreaders: List<Cardreader>,
    val updateReason: StateUpdateReason
  ) {
    sealed class StateUpdateReason {
      object NoChange : StateUpdateReason()
      data class CardreaderAdded(val addedCardreader: Cardreader) : StateUpdateReason()
      data class CardreaderRemoved(val removedCardreader: Cardreader) : StateUpdateReason()
    }
  }

  sealed class InitializationStatus {
    data class Initialized(val params: CardreaderInitParameters) : InitializationStatus()
  }
}

class CardreaderInitParameters(
  val localFeatureFlags: () -> Map<String, Boolean>,
  val serverFeatureFlags: () -> Map<String, Boolean>,
  val paymentVolumePercent: Int,
  val maxReaders: Int,
  val userToken: String?,
  val merchantToken: String,
  val isSandbox: Boolean,
  val storeAndForwardSettingsProvider: CardreadersStoreAndForwardSettingsProvider,
  val offlineModeMonitor: Provider<OfflineModeMonitor>,
  val featureFlagNotifier: Provider<FeatureFlagNotifier>
)

interface FeatureFlagNotifier

sealed class CardreaderIdentifier {
  abstract val name: String

  data class AudioCardreaderIdentifier(override val name: String) : CardreaderIdentifier()
  data class BleCardreaderIdentifier(val address: String, override val name: String) : CardreaderIdentifier()
  data class TcpCardreaderIdentifier(override val name: String) : CardreaderIdentifier()
}

data class CardreaderConnectionId(val id: Int, val readerIdentifier: CardreaderIdentifier)

abstract class Cardreader {
  abstract val cardreaderConnectionId: CardreaderConnectionId
  /**
   * Always read from the connection id, so two readers with equal connection ids report the same
   * identifier.
   */
  val identifier: CardreaderIdentifier
    get() = cardreaderConnectionId.readerIdentifier

  abstract class Connected : Cardreader() {
    data class ConnectedMagstripe(
      val connectionId: CardreaderConnectionId,
      val type: CardreaderType,
      val firmwareVersion: String,
      val address: String,
      val _cardreaderFeatures: CardreaderFeatures
    ) : Connected() {
      override val cardreaderConnectionId get() = connectionId
    }

    abstract class ConnectedSmart : Connected() {
      abstract val type: CardreaderType
      abstract val serialNumber: String
      abstract val name: String
      abstract val firmwareVersion: String
      abstract val firmwareAssets: List<FirmwareAssetInfo>
      abstract val batteryState: BatteryState
      abstract val fwupState: FirmwareUpdateReadiness
      abstract val tamperState: TamperState
      abstract val errors: Set<SystemFeatureOutput.ReaderNotification>
      abstract val capabilities: Set<SystemFeatureOutput.ReaderCapability>?
      abstract val pendingUpdateStatus: PendingUpdateStatus
      abstract val traceIdInfo: TraceIdInfo
      abstract val secureSession: SecureSessionReadiness
      abstract val cardreaderFeatures: CardreaderFeatures
      abstract val wirelessConnectionState: WirelessConnectionState
      abstract val cardInserted: Boolean
      abstract val interactionReadiness: InteractionReadiness
      abstract val dipSlotDisabled: Boolean
      abstract val messages: Observable<ReaderMessage.ReaderOutput>
      abstract fun sendMessage(message: ReaderMessage.ReaderInput)
      abstract fun identify()
    }
  }
}

interface CardreaderFeatures {
  val supportsEmvDips: Boolean
  val supportsEmvTaps: Boolean
  val supportsEmvStoreAndForward: Boolean
  val supportsSwipes: Boolean
  val supportsTmnTaps: Boolean
  val hasBattery: Boolean
  val secureSessionType: SecureSessionType
  val supportsNfcTimeouts: Boolean
  val supportsFirmwareUpdate: Boolean
  val supportsTamper: Boolean
  val supportsCoreDump: Boolean
  val supportsRecord: Boolean
  val supportsAppleVas: Boolean
  val supportsSpeDrivenPaymentVolume: Boolean
  val supportsReadNfcPayload: Boolean
  val hasWirelessSignalStrength: Boolean
}

enum class SecureSessionType { None }

sealed class PairingState {
  object Connected : PairingState()
}

enum class BatteryLevel { FULL }

sealed class BatteryState {
  data class HasBattery(
    val batteryMode: PowerFeatureOutput.BatteryMode,
    val percentage: Int,
    val level: BatteryLevel,
    val current: Int,
    val voltage: Int,
    val temperature: Int,
    val isCritical: Boolean
  ) : BatteryState()
}

sealed class FirmwareUpdateReadiness {
  class NoUpdateAvailable : FirmwareUpdateReadiness()
}

sealed class TamperState {
  object NotTampered : TamperState()
}

sealed class PendingUpdateStatus {
  object Unsupported : PendingUpdateStatus()
}

class TraceIdInfo

sealed class SecureSessionReadiness {
  sealed class Ready : SecureSessionReadiness() {
    class Online : Ready()
  }
}

sealed class WirelessConnectionState {
  enum class SignalStrength { Unavailable }

  data class Wireless(val signalStrength: SignalStrength) : WirelessConnectionState()
}

sealed class Readiness {
  sealed class Ready : Readiness() {
    object Online : Ready()
  }

  sealed class NotReady : Readiness() {
    object NotConnected : NotReady()
    object StaleDippedCard : NotReady()
    object DipSlotDisabled : NotReady()
  }
}

data class InteractionReadiness(
  val emvDipReady: Readiness,
  val emvTapReady: Readiness,
  val emvStoreAndForwardReadiness: Readiness,
  val magStripeSwipeReadiness: Readiness,
  val tmnReady: Readiness,
  val nfcTimeoutsReady: Readiness,
  val dippedCardInserted: Boolean
)
