// Stand-in for the IDE's decoded source map; decoding is done by closure-compiler's SourceMapConsumerV3.
package org.jetbrains.debugger.sourcemap;

import com.google.debugging.sourcemap.SourceMapConsumerV3;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Url;
import kotlin.Lazy;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;

public class SourceMap {
  private final Url[] sources;
  private final String[] sourcesContent;
  private final MappingList generatedMappings;
  private final SourceResolver sourceResolver;

  public SourceMap(@NotNull Url[] sources, @NotNull String[] sourcesContent, @NotNull List<MappingEntry> mappings) {
    this.sources = sources;
    this.sourcesContent = sourcesContent;
    mappings.sort(Comparator.comparingInt(MappingEntry::getGeneratedLine).thenComparingInt(MappingEntry::getGeneratedColumn));
    generatedMappings = new MappingList(mappings);
    sourceResolver = new SourceResolver(sources);
  }

  // baseUrl: the URL of the map itself; its sources are resolved against it. Null if the text is not a valid map.
  @Nullable
  public static SourceMap decode(@NotNull CharSequence text, @NotNull Url baseUrl) {
    SourceMapConsumerV3 consumer = new SourceMapConsumerV3();
    try {
      consumer.parse(text.toString());
    }
    catch (Exception e) {
      return null;
    }
    List<String> rawSources = new ArrayList<>(consumer.getOriginalSources());
    String root = consumer.getSourceRoot();
    Url[] sources = new Url[rawSources.size()];
    Map<String, Integer> indexes = new HashMap<>();
    for (int i = 0; i < sources.length; i++) {
      String source = rawSources.get(i);
      indexes.putIfAbsent(source, i);
      if (root != null && !root.isEmpty()) source = root.endsWith("/") ? root + source : root + "/" + source;
      sources[i] = CanonicalizeKt.doCanonicalize(source, baseUrl, true, true);
    }
    Collection<String> content = consumer.getOriginalSourcesContent();
    String[] sourcesContent = content == null ? new String[0] : content.toArray(new String[0]);
    List<MappingEntry> mappings = new ArrayList<>();
    consumer.visitMappings((source, name, sourcePosition, start, end) ->
      mappings.add(new MappingEntry(start.getLine(), start.getColumn(), indexes.get(source), sourcePosition.getLine(), sourcePosition.getColumn(), name)));
    return new SourceMap(sources, sourcesContent, mappings);
  }

  @NotNull
  public Url[] getSources() {
    return sources;
  }

  @Nullable
  public String getSourceContent(int index) {
    return index >= 0 && index < sourcesContent.length ? sourcesContent[index] : null;
  }

  @NotNull
  public SourceResolver getSourceResolver() {
    return sourceResolver;
  }

  // sorted by generated line, then column
  @NotNull
  public MappingList getGeneratedMappings() {
    return generatedMappings;
  }

  // source index by URL equality, then by URL without parameters, then by the local file, then by the resolver; -1 if none
  public int findSourceIndex(@NotNull Url url, @Nullable VirtualFile file, @Nullable Lazy<? extends SourceFileResolver> resolver, boolean localFileUrlOnly) {
    int index = sourceResolver.getSourceIndex(url);
    for (int i = 0; index < 0 && i < sources.length; i++) {
      Url source = sources[i];
      if (source.isInLocalFileSystem() ? file != null && source.getPath().equals(file.getPath())
                                       : !localFileUrlOnly && source.trimParameters().equals(url.trimParameters())) {
        index = i;
      }
    }
    SourceFileResolver sourceFileResolver = index < 0 && resolver != null ? resolver.getValue() : null;
    return sourceFileResolver == null ? index : sourceFileResolver.resolve(Arrays.asList(sources));
  }

  @NotNull
  public Iterable<MappingEntry> getSourceMappingsInLine(@NotNull Url sourceUrl, int sourceLine, @Nullable VirtualFile sourceFile,
                                                       @Nullable Lazy<? extends SourceFileResolver> resolver, boolean localFileUrlOnly) {
    int index = findSourceIndex(sourceUrl, sourceFile, resolver, localFileUrlOnly);
    return index < 0 ? Collections.emptyList() : getSourceMappingsInLine(index, sourceLine);
  }

  // the mappings of one source line, sorted by source column
  @NotNull
  public List<MappingEntry> getSourceMappingsInLine(int sourceIndex, int sourceLine) {
    List<MappingEntry> result = new ArrayList<>();
    for (MappingEntry entry : generatedMappings) {
      if (entry.getSource() == sourceIndex && entry.getSourceLine() == sourceLine) result.add(entry);
    }
    result.sort(Comparator.comparingInt(MappingEntry::getSourceColumn));
    return result;
  }

  public static final class SourceResolver {
    private final Map<Url, Integer> urlToIndex = new HashMap<>();

    SourceResolver(Url[] sources) {
      for (int i = 0; i < sources.length; i++) urlToIndex.putIfAbsent(sources[i], i);
    }

    public int getSourceIndex(@NotNull Url url) {
      return urlToIndex.getOrDefault(url, -1);
    }
  }
}
