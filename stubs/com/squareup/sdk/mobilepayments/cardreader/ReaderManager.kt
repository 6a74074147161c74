// Stand-in for Square's Mobile Payments SDK: the host's reader manager, handed in to the MockReader UI.
package com.squareup.sdk.mobilepayments.cardreader

interface ReaderManager
