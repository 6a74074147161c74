package com.squareup.sdk.mobilepayments.mockreader.readers

import com.squareup.payment.OfflineModeMonitor
import com.squareup.util.stub

@Suppress("NoUtils")
class MockCardreadersInitializationStateClosure3x1 internal constructor() : OfflineModeMonitor by stub()
