/*
 * Defines a single shared JSON-language file type for source maps, together with a detector that
 * assigns it by file name and content. The detector accepts a file only when its name ends in
 * ".map", its start is readable as text, and the first JSON property is "version" followed by a
 * number or "names" followed by an array. Any parse error, such as one caused by a cut-off prefix,
 * gives no match.
 */
package com.intellij.javascript.debugger.sourcemap;

import com.google.gson.stream.JsonToken;
import com.intellij.icons.AllIcons;
import com.intellij.json.JsonLanguage;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.io.ByteSequence;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.JsonReaderEx;

public final class SourceMapFileType extends LanguageFileType {
  /**
   * The constructor is private, so this instance is the only one and the detector returns it.
   */
  public static final SourceMapFileType INSTANCE = new SourceMapFileType();

  public static final String DOT_DEFAULT_EXTENSION = ".map";

  static final class MyFileTypeDetector implements FileTypeRegistry.FileTypeDetector {
    @Nullable
    @Override
    public FileType detect(@NotNull VirtualFile file, @NotNull ByteSequence firstBytes, @Nullable CharSequence firstCharsIfText) {
      // The name and text checks come first, so that files which cannot match are rejected without
      // any parsing.
      if (!StringUtil.endsWith(file.getNameSequence(), DOT_DEFAULT_EXTENSION) || firstCharsIfText == null) {
        return null;
      }

      try {
        JsonReaderEx reader = new JsonReaderEx(firstCharsIfText);
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
          return null;
        }

        // Only the first property is inspected, so a valid map whose first key is something else,
        // for example "file", is not detected.
        reader.beginObject();
        String nextName = reader.nextName();
        // just check that next property is one of expected
        return nextName.equals("version") && reader.peek() == JsonToken.NUMBER ||
               nextName.equals("names") && reader.peek() == JsonToken.BEGIN_ARRAY ? INSTANCE : null;
      }
      catch (Exception ignored) {
        return null;
      }
    }

    @Override
    public int getVersion() {
      return 1;
    }

    @Override
    public int getDesiredContentPrefixLength() {
      // The detector asks for 128 units of leading content, and the JSON check above sees only
      // that prefix.
      return 128;
    }

    @NotNull
    @Override
    public Collection<? extends FileType> getDetectedFileTypes() {
      // This is the only type that detect can return.
      return Collections.singleton(INSTANCE);
    }
  }

  private SourceMapFileType() {
    super(JsonLanguage.INSTANCE, true);
  }

  @Override
  @NotNull
  public String getName() {
    return "SourceMap";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "SourceMap";
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    return "map";
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.Json;
  }
}
