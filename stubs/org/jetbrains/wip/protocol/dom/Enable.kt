// Stand-in for the browser's DOM domain enable command.
package org.jetbrains.wip.protocol.dom

class Enable
