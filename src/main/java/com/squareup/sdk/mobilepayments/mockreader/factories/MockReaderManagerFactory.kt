/*
 * Source of the two mock reader managers. MockReaderComponent implements it, and
 * MockReaderSdkFactory stores the instance that MockReaderManager reads.
 */
package com.squareup.sdk.mobilepayments.mockreader.factories

import com.squareup.sdk.mobilepayments.mockreader.managers.ContactlessAndChipReaderManager
import com.squareup.sdk.mobilepayments.mockreader.managers.MagstripeReaderManager

interface MockReaderManagerFactory {
  fun magstripeReaderManager(): MagstripeReaderManager
  fun contactlessAndChipReaderManager(): ContactlessAndChipReaderManager
}
