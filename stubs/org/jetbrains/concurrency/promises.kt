// Stand-in for the IDE's Kotlin promise helpers.
package org.jetbrains.concurrency

fun <T> resolvedPromise(result: T): Promise<T> = Promises.resolvedPromise(result)
