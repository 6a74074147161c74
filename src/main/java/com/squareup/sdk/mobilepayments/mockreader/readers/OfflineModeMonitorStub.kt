/*
 * Implements OfflineModeMonitor entirely by delegating to the object returned by stub().
 */
package com.squareup.sdk.mobilepayments.mockreader.readers

import com.squareup.payment.OfflineModeMonitor
import com.squareup.util.stub

@Suppress("NoUtils")
class OfflineModeMonitorStub internal constructor() : OfflineModeMonitor by stub()
