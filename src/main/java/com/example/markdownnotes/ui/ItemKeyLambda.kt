/*
 * Index-based key function that fetches items[index] and then applies key, so index must lie
 * within the bounds of items.
 */
package com.example.markdownnotes.ui

import kotlin.jvm.internal.Lambda

// Maps a lazy list index to the key of the item at that index.
class ItemKeyLambda<T>(private val key: Function1<T, Any>, private val items: List<T>) : Lambda<Any>(1), Function1<Int, Any> {
  public override fun invoke(index: Int): Any {
    return key(items.get(index))
  }
}
