/*
 * Each constant's bytes are its readable label encoded with Kotlin's default UTF-8 charset and
 * wrapped as a List.
 */
package com.squareup.sdk.mobilepayments.mockreader.card

/**
 * Bytes describing a MockReader card tender.
 */
internal enum class MockReaderCardData(
  val cardBehavior: List<Byte>
) {
  CARD_OK("card-ok".toByteArray().asList()),
  CARD_DECLINED("card-declined".toByteArray().asList()),
  CARD_EXPIRED ("card-expired".toByteArray().asList())
}
