/*
 * Pairs a possibly missing file with the accuracy of the search that produced it.
 */
package com.intellij.javascript.debugger.locationResolving

import com.intellij.openapi.vfs.VirtualFile

internal class SearchResult(val file: VirtualFile?, val accuracy: SearchAccuracy)
