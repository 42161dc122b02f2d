// Stand-in for the IDE's web browser kinds and configured browsers.
package com.intellij.ide.browsers

enum class BrowserFamily {
  CHROME
}

interface WebBrowser {
  val family: BrowserFamily
}
