/*
 * Part of the RxBus2 replacement (see RxBus): keeps subscriptions by owner so that they can be
 * ended together.
 */
package com.michaelflisar.rxbus2.rx

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

object RxDisposableManager {
    private val disposables = HashMap<Any, CompositeDisposable>()

    @JvmStatic
    @Synchronized
    fun addDisposable(owner: Any, disposable: Disposable) {
        disposables.getOrPut(owner) { CompositeDisposable() }.add(disposable)
    }

    @JvmStatic
    @Synchronized
    fun unsubscribe(owner: Any) {
        disposables.remove(owner)?.dispose()
    }
}
