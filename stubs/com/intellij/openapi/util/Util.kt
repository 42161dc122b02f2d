// Stand-in for the IDE's user data, keys, refs and disposer.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.*
import java.util.concurrent.ConcurrentHashMap

fun interface Getter<T> { fun get(): T }

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

interface UserDataHolderEx : UserDataHolder {
  fun <T> putUserDataIfAbsent(key: Key<T>, value: T): T
}

@Suppress("UNCHECKED_CAST")
open class UserDataHolderBase : UserDataHolderEx {
  private val data = ConcurrentHashMap<Key<*>, Any>()
  override fun <T> getUserData(key: Key<T>) = data[key] as T?
  override fun <T> putUserData(key: Key<T>, value: T?) { if (value == null) data.remove(key) else data[key] = value }
  override fun <T> putUserDataIfAbsent(key: Key<T>, value: T) = (data.putIfAbsent(key, value as Any) ?: value) as T
}

class Key<T>(private val name: String) {
  override fun toString() = name
  fun get(holder: UserDataHolder?): T? = holder?.getUserData(this)
  fun set(holder: UserDataHolder?, value: T?) { holder?.putUserData(this, value) }
  companion object { @JvmStatic fun <T> create(name: String) = Key<T>(name) }
}

@Suppress("UNCHECKED_CAST")
class Ref<T>(private var value: T) {
  constructor() : this(null as T)
  val isNull get() = value == null
  fun get() = value
  fun set(value: T) { this.value = value }
  companion object {
    @JvmStatic fun <T> create() = Ref<T>()
    @JvmStatic fun <T> create(value: T) = Ref(value)
  }
}

// a parent's dispose disposes its children first, last registered first
object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = Collections.newSetFromMap(WeakHashMap<Disposable, Boolean>())
  @JvmStatic fun register(parent: Disposable, child: Disposable) {
    synchronized(children) { if (parent !in disposed) { children.getOrPut(parent) { ArrayList() }.add(child); return } }
    // A child registered under a parent that is already disposed is disposed at once in this stub,
    // unlike the IDE, which throws.
    dispose(child)
  }
  @JvmStatic fun isDisposed(d: Disposable) = synchronized(children) { d in disposed }
  @JvmStatic fun dispose(d: Disposable) {
    val list = synchronized(children) {
      if (!disposed.add(d)) return
      children.remove(d)
    }
    list?.asReversed()?.forEach { dispose(it) }
    d.dispose()
  }
}
