// Stand-in for the IDE's presentation of an item: text and icon.
package com.intellij.navigation

import javax.swing.Icon

interface ItemPresentation {
  fun getPresentableText(): String?
  fun getIcon(unused: Boolean): Icon?
}
