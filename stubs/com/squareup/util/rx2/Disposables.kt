// Stand-in for Square's util library's RxJava 2 extensions.
package com.squareup.util.rx2

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

operator fun CompositeDisposable.plusAssign(disposable: Disposable) {
  add(disposable)
}
