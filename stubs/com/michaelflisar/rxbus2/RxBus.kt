/*
 * Small replacement for the RxBus2 library (not served by any registry here), on RxJava 2: the
 * calls that the app makes, and nothing more. Events go to the subscribers of their class on the
 * sender's thread.
 */
package com.michaelflisar.rxbus2

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

object RxBus {
    internal val subject: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    @JvmStatic
    fun get(): RxBus = this

    fun send(event: Any) = subject.onNext(event)
}
