package com.squareup.sdk.mobilepayments.mockreader.readers

import com.squareup.cardreader.CardreaderType
import com.squareup.cardreaders.Cardreader
import com.squareup.cardreaders.Cardreader.Connected.ConnectedMagstripe
import com.squareup.cardreaders.CardreaderConnectionId
import com.squareup.cardreaders.CardreaderFeatures
import com.squareup.cardreaders.CardreaderIdentifier
import com.squareup.cardreaders.CardreaderIdentifier.AudioCardreaderIdentifier
import com.squareup.cardreaders.CardreaderIdentifier.BleCardreaderIdentifier
import com.squareup.cardreaders.SecureSessionType

internal fun Map<String, BleCardreaderIdentifier>.valuesToList() =
  map { it.value }

internal fun List<Cardreader>.findReaderWith(cardReaderIdentifier: CardreaderIdentifier) =
  any { it.identifier.name == cardReaderIdentifier.name }

/**
 * Returns a mock [ConnectedMagstripe] with dummy data.
 */
internal fun AudioCardreaderIdentifier.toConnectedMagstripe(): ConnectedMagstripe {
  val connectionId = CardreaderConnectionId(
    id = 1,
    readerIdentifier = this,
  )
  return ConnectedMagstripe(
    connectionId = connectionId,
    type = CardreaderType.R4,
    firmwareVersion = "",
    address = "device-id",
    _cardreaderFeatures = mockR4CardreaderFeatures,
  )
}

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
