// Stand-in for the IDE's collection helpers.
package com.intellij.util.containers

import com.google.common.collect.MapMaker
import java.util.concurrent.*

object ContainerUtil {
  fun <K : Any, V : Any> newConcurrentMap(): ConcurrentMap<K, V> = ConcurrentHashMap()
  fun <T> createConcurrentList(): MutableList<T> = CopyOnWriteArrayList()
  fun <K : Any, V : Any> createConcurrentWeakValueMap(): MutableMap<K, V> = MapMaker().weakValues().makeMap()
  fun <T> newArrayList(items: Iterable<T>) = items.toCollection(ArrayList())
  fun <T> addAll(collection: MutableCollection<in T>, items: Iterable<T>) { collection.addAll(items) }
}

fun <K, V> MutableMap<K, MutableList<V>>.putValue(key: K, value: V) { getOrPut(key) { ArrayList() }.add(value) }

class IntArrayList {
  private val list = ArrayList<Int>()
  val isEmpty get() = list.isEmpty()
  fun size() = list.size
  fun add(value: Int) = list.add(value)
  fun get(index: Int) = list[index]
  fun clear() = list.clear()
}
