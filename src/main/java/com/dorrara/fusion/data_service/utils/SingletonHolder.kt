/*
 * Double-checked locking: once the volatile field is set, later calls skip the lock, and every
 * later argument is ignored.
 */
package com.dorrara.fusion.data_service.utils

/**
 * Base of a companion object that keeps one instance of its class, made from the first argument
 * given to getInstance.
 */
open class SingletonHolder<out T, in A>(private val creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T =
        instance ?: synchronized(this) {
            instance ?: creator(arg).also { instance = it }
        }
}
