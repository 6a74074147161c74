// Stand-in for Square's payment library's offline mode monitor; MockReader only stubs it.
package com.squareup.payment

interface OfflineModeMonitor
