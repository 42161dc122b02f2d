// Stand-in for the IDE's PSI of a JavaScript function or catch parameter.
package com.intellij.lang.javascript.psi;

public class JSParameter extends JSVariable {}
