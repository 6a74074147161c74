// Stand-in for Square's util library: stubs of interfaces, and Base64.
package com.squareup.util

import java.lang.reflect.Proxy

object Objects {
  /** An object of the interface [T] whose every call throws. */
  inline fun <reified T : Any> stub(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
      throw UnsupportedOperationException("Stub ${T::class.java.name} called: ${method.name}")
    } as T
}

inline fun <reified T : Any> stub(): T = Objects.stub()

object Base64 {
  /** Encodes without line breaks, as android.util.Base64's NO_WRAP (2), the flag MockReader passes. */
  @Suppress("UNUSED_PARAMETER")
  fun encodeToString(input: ByteArray, flags: Int): String = java.util.Base64.getEncoder().encodeToString(input)
}
