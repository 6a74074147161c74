/*
 * Converts the payments SDK's card brand and mock card behavior into the cardreader library's
 * types, builds a placeholder card description for a brand, and turns a brand plus a card outcome
 * into the byte payload the mock reader reads. The functions share no state; callers chain them,
 * for example mapping a behavior to MockReaderCardData and then passing that result to
 * mockreaderCipherText.
 */
package com.squareup.sdk.mobilepayments.mockreader.readers

import com.squareup.cardreader.CardBrand
import com.squareup.cardreader.CardDescription
import com.squareup.cardreader.CardIssuerBank
import com.squareup.sdk.mobilepayments.mockreader.card.MockCardBehavior
import com.squareup.sdk.mobilepayments.mockreader.card.MockReaderCardData
import com.squareup.sdk.mobilepayments.payment.Card

/**
 * The when has no else branch, so it compiles only while every Card.Brand value is mapped, and a
 * new SDK brand must get a case here.
 */
internal fun Card.Brand.toCardreaderBrand(): CardBrand =
    when(this){
        Card.Brand.VISA -> CardBrand.VISA
        Card.Brand.MASTERCARD -> CardBrand.MASTER_CARD
        Card.Brand.AMERICAN_EXPRESS -> CardBrand.AMERICAN_EXPRESS
        Card.Brand.DISCOVER -> CardBrand.DISCOVER
        Card.Brand.DISCOVER_DINERS -> CardBrand.DISCOVER_DINERS
        Card.Brand.EBT -> CardBrand.EBT
        Card.Brand.JCB -> CardBrand.JCB
        Card.Brand.CHINA_UNIONPAY -> CardBrand.UNION_PAY
        Card.Brand.SQUARE_GIFT_CARD -> CardBrand.SQUARE_GIFT_CARD_V2
        Card.Brand.INTERAC -> CardBrand.INTERAC
        Card.Brand.SQUARE_CAPITAL_CARD -> CardBrand.SQUARE_CAPITAL_CARD
        Card.Brand.EFTPOS -> CardBrand.EFTPOS
        Card.Brand.FELICA -> CardBrand.FELICA
        Card.Brand.OTHER_BRAND -> CardBrand.BRAND_UNKNOWN
    }

/**
 * Every brand gets the same fixed number and name strings and an unknown issuer bank, so only the
 * brand differs between the descriptions this returns.
 */
internal fun CardBrand.createCardDescription() = CardDescription(
        this,
        "1111",
        "Bart Simpson",
        CardIssuerBank.BANK_UNKNOWN,
        null,
        null,
        null,
        null,
        null,
)

internal fun MockCardBehavior.toMockReaderCardData() : MockReaderCardData =
    when(this){
        MockCardBehavior.Success -> MockReaderCardData.CARD_OK
        MockCardBehavior.Failure.CardExpired -> MockReaderCardData.CARD_EXPIRED
        MockCardBehavior.Failure.CardDeclined -> MockReaderCardData.CARD_DECLINED
        MockCardBehavior.Failure.BadSwipe -> MockReaderCardData.CARD_DECLINED
    }

// Encodes brand and behavior as e.g. "visa-card-ok" so the mock reader can tell them apart.
internal fun mockreaderCipherText(
        brand: shadow.com.squareup.Card.Brand,
        mockReaderData: MockReaderCardData
): List<Byte> {
    val brandAndBehaviorString = "${brand.name}-$mockReaderData"
            .lowercase()
            .replace('_', '-')
    // Kotlin's toByteArray encodes with UTF-8 by default, and asList wraps the resulting array
    // rather than copying it.
    return brandAndBehaviorString.toByteArray().asList()
}
