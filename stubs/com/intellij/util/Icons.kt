// Stand-in for the IDE's platform icons and icon utilities.
package com.intellij.util

import com.intellij.icons.AllIcons
import java.awt.*
import javax.swing.Icon

object PlatformIcons {
  val FOLDER_ICON = AllIcons.Nodes.Folder
  val LIBRARY_ICON = AllIcons.Nodes.PpLib
}

object IconUtil {
  fun scaleByFont(icon: Icon, ancestor: Component?, fontSize: Float) = object : Icon {
    val scale = fontSize / 13
    override fun getIconWidth() = Math.round(icon.iconWidth * scale)
    override fun getIconHeight() = Math.round(icon.iconHeight * scale)
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) = (g.create() as Graphics2D).run {
      translate(x, y)
      scale(scale.toDouble(), scale.toDouble())
      icon.paintIcon(c, this, 0, 0)
      dispose()
    }
  }
}
