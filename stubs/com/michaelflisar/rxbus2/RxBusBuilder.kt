/*
 * Part of the RxBus2 replacement (see RxBus): builds a subscription to one event class.
 */
package com.michaelflisar.rxbus2

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class RxBusBuilder<T> private constructor(private val eventClass: Class<T>) {

    fun subscribe(onNext: Consumer<T>): Disposable = RxBus.subject.ofType(eventClass).subscribe(onNext)

    companion object {
        @JvmStatic
        fun <T> create(eventClass: Class<T>): RxBusBuilder<T> = RxBusBuilder(eventClass)
    }
}
