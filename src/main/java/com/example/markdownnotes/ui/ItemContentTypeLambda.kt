/*
 * Does the same index-to-item lookup as ItemKeyLambda, but contentType may return null, as
 * NullContentType does, and index must still lie within items.
 */
package com.example.markdownnotes.ui

import kotlin.jvm.internal.Lambda

// Maps a lazy list index to the content type of the item at that index.
class ItemContentTypeLambda<T>(private val contentType: Function1<T, Any?>, private val items: List<T>) : Lambda<Any?>(1), Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? {
    return contentType(items.get(index))
  }
}
