// Stand-in for the IDE's settings bean copier.
package com.intellij.util.xmlb

import java.lang.reflect.Modifier

object XmlSerializerUtil {
  @JvmStatic fun <T : Any> copyBean(from: T, to: T) {
    var c: Class<*>? = from.javaClass
    while (c != null) {
      // Every non-static field is copied here, including transient ones, unlike the IDE's
      // accessor-based copy.
      for (f in c.declaredFields) if (!Modifier.isStatic(f.modifiers)) { f.isAccessible = true; f.set(to, f.get(from)) }
      c = c.superclass
    }
  }
}
