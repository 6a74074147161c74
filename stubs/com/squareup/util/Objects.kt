// Stand-in for Square's util library: stubs of interfaces.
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
