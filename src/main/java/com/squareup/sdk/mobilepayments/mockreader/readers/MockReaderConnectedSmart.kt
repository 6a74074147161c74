/*
 * Simulates a connected smart card reader whose status comes from fixed defaults and whose message
 * traffic runs through a MockReaderCardMessenger. Input messages go to the messenger's send, and
 * its responses, filtered to reader outputs, come back as messages. Card-inserted state is read
 * live from the messenger and drives the dip and tap readiness. Two instances count as the same
 * reader when their identifier names match.
 */
package com.squareup.sdk.mobilepayments.mockreader.readers

import com.squareup.cardreader.CardreaderType
import com.squareup.cardreader.FirmwareAssetInfo
import com.squareup.cardreader.PowerFeatureOutput
import com.squareup.cardreader.ReaderMessage
import com.squareup.cardreader.SystemFeatureOutput
import com.squareup.cardreaders.BatteryLevel
import com.squareup.cardreaders.BatteryState
import com.squareup.cardreaders.Cardreader
import com.squareup.cardreaders.CardreaderConnectionId
import com.squareup.cardreaders.CardreaderFeatures
import com.squareup.cardreaders.CardreaderIdentifier
import com.squareup.cardreaders.FirmwareUpdateReadiness
import com.squareup.cardreaders.InteractionReadiness
import com.squareup.cardreaders.PendingUpdateStatus
import com.squareup.cardreaders.Readiness
import com.squareup.cardreaders.SecureSessionReadiness
import com.squareup.cardreaders.SecureSessionType
import com.squareup.cardreaders.TamperState
import com.squareup.cardreaders.TraceIdInfo
import com.squareup.cardreaders.WirelessConnectionState
import io.reactivex.Observable

/**
 * Defaults describe a fully charged battery, no available firmware update, no tamper, no errors
 * and a name taken from the identifier, so only the identifier, type, serial number and messenger
 * must be supplied.
 */
internal class MockReaderConnectedSmart(
    identifier: CardreaderIdentifier,
    override val type: CardreaderType,
    override val serialNumber: String,
    override val firmwareVersion: String = "1.33.7",
    override val batteryState: BatteryState = BatteryState.HasBattery(
        PowerFeatureOutput.BatteryMode.BATTERY_MODE_CHARGED,
        100,
        BatteryLevel.FULL,
        5,
        -34,
        26,
        false
    ),
    override val fwupState: FirmwareUpdateReadiness = FirmwareUpdateReadiness.NoUpdateAvailable(),
    val mockReaderCardMessenger: MockReaderCardMessenger,
    override val tamperState: TamperState = TamperState.NotTampered,
    override val errors: Set<SystemFeatureOutput.ReaderNotification> = emptySet(),
    override val capabilities: Set<SystemFeatureOutput.ReaderCapability>? = null,
    override val pendingUpdateStatus: PendingUpdateStatus = PendingUpdateStatus.Unsupported,
    override val traceIdInfo: TraceIdInfo = TraceIdInfo(),
    override val name: String = identifier.name,
    override val firmwareAssets: List<FirmwareAssetInfo> = emptyList()
) : Cardreader.Connected.ConnectedSmart() {

    /**
     * The connection number is fixed at 1, so instances differ only by the identifier inside it.
     */
    override val cardreaderConnectionId: CardreaderConnectionId =
        CardreaderConnectionId(1, identifier)

    override val secureSession: SecureSessionReadiness = SecureSessionReadiness.Ready.Online()

    /**
     * Feature flags are fixed constants, and none of them change with the messenger's state.
     */
    override val cardreaderFeatures: CardreaderFeatures = object : CardreaderFeatures {
        override val supportsEmvDips: Boolean = true

        override val supportsEmvTaps: Boolean = true

        override val supportsEmvStoreAndForward: Boolean = true

        override val supportsSwipes: Boolean = true

        override val supportsTmnTaps: Boolean = true

        override val hasBattery: Boolean = false

        override val secureSessionType: SecureSessionType = SecureSessionType.None

        override val supportsNfcTimeouts: Boolean = true

        override val supportsFirmwareUpdate: Boolean = true

        override val supportsTamper: Boolean = true

        override val supportsCoreDump: Boolean = true

        override val supportsRecord: Boolean = true

        override val supportsAppleVas: Boolean = true

        override val supportsSpeDrivenPaymentVolume: Boolean = true

        override val supportsReadNfcPayload: Boolean = true

        override val hasWirelessSignalStrength: Boolean = true
    }

    override val wirelessConnectionState: WirelessConnectionState =
        WirelessConnectionState.Wireless(WirelessConnectionState.SignalStrength.Unavailable)

    /**
     * Read on every access instead of stored, so readiness follows the messenger as cards are
     * inserted and removed.
     */
    override val cardInserted: Boolean
        get() = mockReaderCardMessenger.cardInserted

    /**
     * Rebuilt on each read: with a card inserted, dip and tap report StaleDippedCard and
     * dippedCardInserted is true, and with none, both report Ready.Online. Store-and-forward and
     * swipe stay NotConnected, while TMN and NFC timeouts stay online, in both cases.
     */
    override val interactionReadiness: InteractionReadiness
        get() = InteractionReadiness(
            emvDipReady = if (cardInserted) {
                Readiness.NotReady.StaleDippedCard
            } else {
                Readiness.Ready.Online
            },
            emvTapReady = if (cardInserted) {
                Readiness.NotReady.StaleDippedCard
            } else {
                Readiness.Ready.Online
            },
            emvStoreAndForwardReadiness = Readiness.NotReady.NotConnected,
            magStripeSwipeReadiness = Readiness.NotReady.NotConnected,
            tmnReady = Readiness.Ready.Online,
            nfcTimeoutsReady = Readiness.Ready.Online,
            dippedCardInserted = cardInserted
        )

    /**
     * Created once at construction from the messenger's responses; ofType passes only ReaderOutput
     * items and drops every other response.
     */
    override val messages: Observable<ReaderMessage.ReaderOutput> =
        mockReaderCardMessenger.responses.ofType(ReaderMessage.ReaderOutput::class.java)

    override fun sendMessage(message: ReaderMessage.ReaderInput) {
        mockReaderCardMessenger.send(message)
    }

    override fun identify() {
    }

    /**
     * Because interactionReadiness only produces StaleDippedCard or Ready.Online for dips, this
     * evaluates to false for every instance.
     */
    override val dipSlotDisabled: Boolean
        get() = interactionReadiness.emvDipReady is Readiness.NotReady.DipSlotDisabled


    /**
     * Only identifier names are compared, so two mocks with different serial numbers, types or
     * messengers but the same name are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MockReaderConnectedSmart
        if (identifier.name != other.identifier.name) return false

        return true
    }

    /**
     * Hashes the same name that equals compares, so readers that are equal also produce equal hash
     * codes.
     */
    override fun hashCode(): Int {
        return identifier.name.hashCode()
    }
}
