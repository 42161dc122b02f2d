// Stand-in for the IDE's protocol-layer logger.
package org.jetbrains.rpc

import com.intellij.openapi.diagnostic.Logger

val LOG: Logger = Logger.getInstance("#org.jetbrains.rpc")
