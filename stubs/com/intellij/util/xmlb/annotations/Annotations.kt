// Stand-in for the IDE's serialization annotations.
package com.intellij.util.xmlb.annotations

annotation class Attribute(val value: String = "")
annotation class Tag(val value: String)
annotation class Property(val surroundWithTag: Boolean)
annotation class XCollection
