// Stand-in for Square's card-reader library (btscan): the result of a Bluetooth operation.
package com.squareup.btscan

sealed class BtOperationResult<out T> {
  data class Success<out T>(val value: T) : BtOperationResult<T>()

  sealed class Failed : BtOperationResult<Nothing>() {
    object AlreadyRunning : Failed()
  }
}
