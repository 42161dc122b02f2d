/*
 * Holds the JavaScript debugger settings, and the instance is itself the persisted state.
 * Annotated getters and fields decide the XML form. loadState copies loaded values in, then moves
 * two legacy built-in server fields into BuiltInServerOptions. Stepping filters are parsed lazily
 * into cached FileNameMatcher lists. After any filter change, onSettingsChanged must be called
 * with flushUrlsFilter true, or the stale cache stays in use. createConfigurables exposes this
 * instance to the data-views and stepping settings pages.
 */
package com.intellij.javascript.debugger.settings;

import com.google.common.base.Splitter;
import com.intellij.javascript.debugger.JSDebuggerBundle;
import com.intellij.javascript.debugger.JavaScriptDebugProcess;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.SimpleConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Getter;
import com.intellij.util.PlatformUtils;
import com.intellij.util.SmartList;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Property;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.XCollection;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.settings.DebuggerSettingsCategory;
import com.intellij.xdebugger.settings.XDebuggerSettings;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.builtInWebServer.BuiltInServerOptions;
import org.jetbrains.jps.model.fileTypes.FileNameMatcherFactory;

public class JavaScriptDebuggerSettings extends XDebuggerSettings<JavaScriptDebuggerSettings> implements Getter<JavaScriptDebuggerSettings> {
  private static final Splitter STEPPING_FILTER_SPLITTER = Splitter.on(';').omitEmptyStrings();

  /**
   * Legacy field: loadState moves any value other than 63342 to BuiltInServerOptions and resets it
   * to 63342.
   */
  @Attribute
  public int builtInServerPort = 63342;
  @Attribute
  public boolean builtInServerAvailableExternally = false;

  private boolean steppingFiltersEnabled = true;
  /**
   * Each filter has an enabled flag and a URL pattern. One pattern may hold several ';'-separated
   * globs.
   */
  private List<SteppingFilter> steppingFilters = new SmartList<SteppingFilter>();

  private boolean doNotStepIntoLibraryCode = true;
  private boolean watchReturnValues = false;

  private CustomObjectPresentationState myObjectPresentation = new CustomObjectPresentationState();

  @Attribute("doNotStepIntoLibraryCode")
  public boolean isDoNotStepIntoLibraryCode() {
    return doNotStepIntoLibraryCode;
  }

  public void setDoNotStepIntoLibraryCode(boolean doNotStepIntoLibraryCode) {
    this.doNotStepIntoLibraryCode = doNotStepIntoLibraryCode;
  }

  @Tag("stepping-filters-enabled")
  public boolean isSteppingFiltersEnabled() {
    return steppingFiltersEnabled;
  }

  public void setSteppingFiltersEnabled(boolean steppingFiltersEnabled) {
    this.steppingFiltersEnabled = steppingFiltersEnabled;
  }

  @XCollection
  @Tag("stepping-filters")
  @NotNull
  public List<SteppingFilter> getSteppingFilters() {
    return steppingFilters;
  }

  public void setSteppingFilters(@NotNull List<SteppingFilter> steppingFilters) {
    // Replacing the list does not clear computedSteppingFilters. Callers must flush it through
    // onSettingsChanged.
    this.steppingFilters = steppingFilters;
  }

  @Property(surroundWithTag = false)
  public CustomObjectPresentationState getObjectPresentation() {
    return myObjectPresentation;
  }

  public void setObjectPresentation(CustomObjectPresentationState objectPresentation) {
    myObjectPresentation = objectPresentation;
  }

  public JavaScriptDebuggerSettings() {
    super("javascript");
  }

  @Attribute("watchReturnValues")
  public boolean isWatchReturnValues() {
    return watchReturnValues;
  }

  public void setWatchReturnValues(boolean watchReturnValues) {
    this.watchReturnValues = watchReturnValues;
  }

  public static JavaScriptDebuggerSettings getInstance() {
    // Looks the instance up through the generic XDebuggerSettings lookup, keyed by this class.
    return getInstance(JavaScriptDebuggerSettings.class);
  }

  @NotNull
  @Override
  public Collection<? extends Configurable> createConfigurables(@NotNull DebuggerSettingsCategory category) {
    // Only DATA_VIEWS and STEPPING get a page, each a single configurable bound to this instance.
    // Every other category gets an empty list.
    switch (category) {
      case DATA_VIEWS:
        return Collections.singletonList(SimpleConfigurable.create("debugger.dataViews.javascript",
                                                                   JSDebuggerBundle.message("javascript.debugger.settings.display.name"),
                                                                   "debugger.dataViews.javascript", JavaScriptDataViewsConfigurableUi.class,
                                                                   this));
      case STEPPING:
        return Collections
          .singletonList(SimpleConfigurable.create("debugger.stepping.javascript", JSDebuggerBundle.message("javascript.debugger.settings.display.name"),
                                                   JavaScriptSteppingConfigurableUi.class, this));
      default:
        return Collections.emptyList();
    }
  }

  @Override
  public boolean isTargetedToProduct(@NotNull Configurable configurable) {
    // Marks a page as product-targeted only when running in WebStorm, and only if its display name
    // equals this debugger's name.
    return PlatformUtils.isWebStorm() && JSDebuggerBundle.message("javascript.debugger.settings.display.name").equals(configurable.getDisplayName());
  }

  @Override
  @NotNull
  public JavaScriptDebuggerSettings getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull JavaScriptDebuggerSettings state) {
    // Copies the loaded bean properties into this instance before the legacy fields below are
    // examined.
    XmlSerializerUtil.copyBean(state, this);

    // legacy built-in server options are moved to BuiltInServerOptions and reset here
    if (builtInServerAvailableExternally) {
      BuiltInServerOptions.getInstance().builtInServerAvailableExternally = true;
      builtInServerAvailableExternally = false;
    }

    // Example: a stored port of 8080 becomes BuiltInServerOptions' port, and this field returns to
    // 63342. Later saves then carry only the default.
    if (builtInServerPort != 63342) {
      BuiltInServerOptions.getInstance().builtInServerPort = builtInServerPort;
      builtInServerPort = 63342;
    }
  }

  /**
   * Returns each enabled filter's pattern exactly as stored, unsplit. This differs from
   * getComputedSteppingFilters, which splits on ';'.
   */
  public Collection<String> getEnabledSteppingFilters() {
    if (!isSteppingFiltersEnabled()) {
      return Collections.emptyList();
    }
    else {
      List<String> filters = new SmartList<String>();
      for (SteppingFilter steppingFilter : getSteppingFilters()) {
        if (steppingFilter.isEnabled()) {
          filters.add(steppingFilter.getUrlPattern());
        }
      }
      return filters;
    }
  }

  /**
   * Null means not yet computed. The cache is filled on first use and cleared only by
   * onSettingsChanged.
   */
  private List<FileNameMatcher> computedSteppingFilters;

  @NotNull
  public List<FileNameMatcher> getComputedSteppingFilters() {
    if (computedSteppingFilters == null) {
      // When filters are disabled, an empty list is returned without filling the cache. This check
      // is reached only when the cache is null.
      if (!isSteppingFiltersEnabled()) {
        return Collections.emptyList();
      }

      List<FileNameMatcher> patterns = new SmartList<FileNameMatcher>();
      FileNameMatcherFactory fileNameMatcherFactory = FileNameMatcherFactory.getInstance();
      for (SteppingFilter steppingFilter : getSteppingFilters()) {
        if (steppingFilter.isEnabled() && steppingFilter.getUrlPattern() != null) {
          for (String pattern : STEPPING_FILTER_SPLITTER.split(steppingFilter.getUrlPattern())) {
            patterns.add(fileNameMatcherFactory.createMatcher(pattern));
          }
        }
      }
      // The unmodifiable list is cached and returned unchanged until a flush.
      computedSteppingFilters = Collections.unmodifiableList(patterns);
    }
    return computedSteppingFilters;
  }

  @Override
  public JavaScriptDebuggerSettings get() {
    return this;
  }

  /**
   * Clears the matcher cache first when asked. When viewSettingsChanged is true, it then rebuilds
   * the views of every running JavaScript debug session in all open projects.
   */
  public static void onSettingsChanged(boolean viewSettingsChanged, boolean flushUrlsFilter) {
    if (flushUrlsFilter) {
      getInstance().computedSteppingFilters = null;
    }

    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      for (JavaScriptDebugProcess process : XDebuggerManager.getInstance(project).getDebugProcesses(JavaScriptDebugProcess.class)) {
        // Stopped sessions are skipped, so only live sessions rebuild views.
        if (process.getSession().isStopped()) {
          continue;
        }

        if (viewSettingsChanged) {
          process.getSession().rebuildViews();
        }
      }
    }
  }
}
