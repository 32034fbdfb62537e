/*
 * Singleton one-argument function that ignores its argument, and Void? admits no value other than
 * null.
 */
package com.example.markdownnotes.ui

import kotlin.jvm.internal.Lambda

// Default content type for lazy list items: always null.
object NullContentType : Lambda<Void?>(1), Function1<Any?, Void?> {
  public override fun invoke(it: Any?): Void? {
    return null
  }
}
