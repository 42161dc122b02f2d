// Stand-in for the IDE's language: an identity object.
package com.intellij.lang;

public class Language {}
