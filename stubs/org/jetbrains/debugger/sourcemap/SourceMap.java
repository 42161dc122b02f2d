// Stand-in for the IDE's decoded source map; decoding is done by closure-compiler's SourceMapConsumerV3.
package org.jetbrains.debugger.sourcemap;

import com.google.debugging.sourcemap.SourceMapConsumerV3;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Url;
import kotlin.Lazy;
import org.jetbrains.annotations.Nullable;
import java.util.*;

public class SourceMap {
  private final Url[] sources;
  private final String[] sourcesContent;
  private final MappingList generatedMappings;
  private final SourceResolver sourceResolver;

  public SourceMap(Url[] sources, String[] sourcesContent, List<MappingEntry> mappings) {
    this.sources = sources;
    this.sourcesContent = sourcesContent;
    mappings.sort(Comparator.comparingInt(MappingEntry::getGeneratedLine).thenComparingInt(MappingEntry::getGeneratedColumn));
    generatedMappings = new MappingList(mappings);
    sourceResolver = new SourceResolver(sources);
  }

  // baseUrl: the URL of the map itself, which its sources are resolved against. Null if text is not a valid map.
  public static @Nullable SourceMap decode(CharSequence text, Url baseUrl) {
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
    List<MappingEntry> mappings = new ArrayList<>();
    consumer.visitMappings((source, name, sourcePosition, start, end) ->
      mappings.add(new MappingEntry(start.getLine(), start.getColumn(), indexes.get(source), sourcePosition.getLine(), sourcePosition.getColumn(), name)));
    return new SourceMap(sources, content == null ? new String[0] : content.toArray(new String[0]), mappings);
  }

  public Url[] getSources() { return sources; }

  public @Nullable String getSourceContent(int index) { return index >= 0 && index < sourcesContent.length ? sourcesContent[index] : null; }

  public SourceResolver getSourceResolver() { return sourceResolver; }

  public MappingList getGeneratedMappings() { return generatedMappings; }

  // by URL equality, then URL without parameters (or the local file), then the resolver; -1 if none
  public int findSourceIndex(Url url, @Nullable VirtualFile file, @Nullable Lazy<? extends SourceFileResolver> resolver, boolean localFileUrlOnly) {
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

  public Iterable<MappingEntry> getSourceMappingsInLine(Url sourceUrl, int sourceLine, @Nullable VirtualFile sourceFile,
                                                       @Nullable Lazy<? extends SourceFileResolver> resolver, boolean localFileUrlOnly) {
    int index = findSourceIndex(sourceUrl, sourceFile, resolver, localFileUrlOnly);
    return index < 0 ? Collections.emptyList() : getSourceMappingsInLine(index, sourceLine);
  }

  // sorted by source column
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

    public int getSourceIndex(Url url) { return urlToIndex.getOrDefault(url, -1); }
  }
}
