/*
 * Builds the JavaScript debugger's stepping settings page and binds it to
 * JavaScriptDebuggerSettings. The page has two checkboxes and an editable table of URL-pattern
 * filters. The constructor calls setupUI, which first runs createUIComponents so that the table
 * editor and its panel exist before they are placed in the grid. reset copies the settings into
 * the widgets, isModified compares the widgets with the settings, and apply writes them back and
 * then calls onSettingsChanged. The filters checkbox enables or disables the table, both when it
 * is clicked and after every reset.
 */
package com.intellij.javascript.debugger.settings;

import com.intellij.javascript.debugger.JSDebuggerBundle;
import com.intellij.openapi.options.ConfigurableUi;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.NonEmptyInputValidator;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.Function;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.table.TableModelEditor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JavaScriptSteppingConfigurableUi implements ConfigurableUi<JavaScriptDebuggerSettings> {
  /**
   * The table has two columns, both editable in place: a Boolean column bound to each filter's
   * enabled flag and a String column bound to its URL pattern.
   */
  private static final ColumnInfo[] COLUMNS = {
    new TableModelEditor.EditableColumnInfo<SteppingFilter, Boolean>() {

      // Reporting Boolean as the column class makes the table render and edit this column as a
      // checkbox.
      public Class getColumnClass() {
        return Boolean.class;
      }

      @Override
      public Boolean valueOf(SteppingFilter item) {
        return item.isEnabled();
      }

      @Override
      public void setValue(SteppingFilter item, Boolean value) {
        item.setEnabled(value);
      }
    },
    new TableModelEditor.EditableColumnInfo<SteppingFilter, String>() {
      @Override
      public String valueOf(SteppingFilter item) {
        return item.getUrlPattern();
      }

      @Override
      public void setValue(SteppingFilter item, String value) {
        item.setUrlPattern(value);
      }
    }
  };

  private JCheckBox doNotStepIntoLibraryCodeCheckbox;
  private JCheckBox steppingFiltersEnabledCheckbox;
  private JComponent steppingFiltersPanel;

  private TableModelEditor<SteppingFilter> steppingFiltersEditor;
  private JPanel panel;

  JavaScriptSteppingConfigurableUi() {
    setupUI();

    // The listener fires only on user clicks, because setSelected does not raise action events, so
    // reset calls updateFiltersTable itself.
    steppingFiltersEnabledCheckbox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(@Nullable ActionEvent e) {
        updateFiltersTable();
      }
    });
  }

  private void updateFiltersTable() {
    steppingFiltersEditor.enabled(steppingFiltersEnabledCheckbox.isSelected());
  }

  @Override
  public void reset(@NotNull JavaScriptDebuggerSettings settings) {
    doNotStepIntoLibraryCodeCheckbox.setSelected(settings.isDoNotStepIntoLibraryCode());
    steppingFiltersEnabledCheckbox.setSelected(settings.isSteppingFiltersEnabled());
    steppingFiltersEditor.reset(settings.getSteppingFilters());
    // This runs after the checkbox is loaded so that the table's enabled state matches the stored
    // value.
    updateFiltersTable();
  }

  @Override
  public boolean isModified(@NotNull JavaScriptDebuggerSettings settings) {
    // The editor tracks table changes made since its last reset, so this part needs no comparison
    // with settings.getSteppingFilters().
    return doNotStepIntoLibraryCodeCheckbox.isSelected() != settings.isDoNotStepIntoLibraryCode() ||
           steppingFiltersEnabledCheckbox.isSelected() != settings.isSteppingFiltersEnabled() ||
           steppingFiltersEditor.isModified();
  }

  @Override
  public void apply(@NotNull JavaScriptDebuggerSettings settings) {
    settings.setDoNotStepIntoLibraryCode(doNotStepIntoLibraryCodeCheckbox.isSelected());
    settings.setSteppingFiltersEnabled(steppingFiltersEnabledCheckbox.isSelected());
    // The filter list is written only when the table reports changes; otherwise the stored list is
    // left untouched.
    if (steppingFiltersEditor.isModified()) {
      settings.setSteppingFilters(steppingFiltersEditor.apply());
    }
    // This notification comes after every value has been set, so listeners see the complete new
    // state.
    JavaScriptDebuggerSettings.onSettingsChanged(false, true);
  }

  @NotNull
  public JComponent getComponent() {
    return panel;
  }

  private void createUIComponents() {
    // Filters are added and their patterns edited through an input dialog, while the enabled flag
    // is toggled directly in the table.
    TableModelEditor.DialogItemEditor<SteppingFilter> itemEditor = new TableModelEditor.DialogItemEditor<SteppingFilter>() {

      @Override
      public SteppingFilter clone(@NotNull SteppingFilter item, boolean forInPlaceEditing) {
        // This builds a separate SteppingFilter from the item's two values, so edits to the copy
        // do not reach the original until applyEdited.
        return new SteppingFilter(item.isEnabled(), item.getUrlPattern());
      }


      @NotNull
      public Class<SteppingFilter> getItemClass() {
        return SteppingFilter.class;
      }


      @Override
      public void edit(@NotNull SteppingFilter item, @NotNull Function<SteppingFilter, SteppingFilter> mutator, boolean isAdd) {
        String pattern = Messages.showInputDialog(panel, JSDebuggerBundle.message("label.text.specify.url.pattern"),
                                                  JSDebuggerBundle.message("dialog.title.stepping.filter"),
                                                  null,
                                                  item.getUrlPattern(),
                                                  new NonEmptyInputValidator());
        // showInputDialog returns null when the dialog is cancelled, and in that case the item is
        // left unchanged.
        if (pattern != null) {
          // The pattern is set on the object that the mutator returns for this item, not on the
          // item directly.
          mutator.fun(item).setUrlPattern(pattern);
        }
      }

      @Override
      public boolean isUseDialogToAdd() {
        return true;
      }

      @Override
      public void applyEdited(@NotNull SteppingFilter oldItem, @NotNull SteppingFilter newItem) {
        // Only the URL pattern is copied across, so oldItem keeps its own enabled flag.
        oldItem.setUrlPattern(newItem.getUrlPattern());
      }
    };
    steppingFiltersEditor = new TableModelEditor<SteppingFilter>(COLUMNS, itemEditor, JSDebuggerBundle.message("text.no.filters"));
    steppingFiltersPanel = steppingFiltersEditor.createComponent();
  }

  /**
   * Builds the panel with the two checkboxes and the filters table.
   */
  private void setupUI() {
    // This must run first because steppingFiltersPanel is created there and added to row 2 below.
    createUIComponents();
    panel = new JPanel();
    // The grid has three rows in one column: row 0 holds the library-code checkbox, row 1 the
    // filters checkbox, and row 2 the table, which fills and grows both ways while the checkboxes
    // keep a fixed height.
    panel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    doNotStepIntoLibraryCodeCheckbox = new JCheckBox();
    loadButtonText(doNotStepIntoLibraryCodeCheckbox, ResourceBundle.getBundle("messages/JSDebuggerBundle").
      getString("checkbox.text.do.not.step.into.library.scripts"));
    panel.add(doNotStepIntoLibraryCodeCheckbox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                                    GridConstraints.FILL_NONE,
                                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                    GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    steppingFiltersEnabledCheckbox = new JCheckBox();
    loadButtonText(steppingFiltersEnabledCheckbox, ResourceBundle.getBundle("messages/JSDebuggerBundle").
      getString("checkbox.text.do.not.step.into.scripts"));
    panel.add(steppingFiltersEnabledCheckbox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                                  GridConstraints.FILL_NONE,
                                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                  GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    panel.add(steppingFiltersPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                        null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // This returns the same panel as getComponent.
    return panel;
  }

  /**
   * Load button text and mnemonic from text which can contains '&'  symbol.
   *
   * @param button button which text will be loaded.
   * @param text   text to load.
   */
  @SuppressWarnings("ConstantConditions")
  private void loadButtonText(final AbstractButton button, final String text) {
    // A single '&' marks the next character as the mnemonic, and "&&" gives a literal '&'. Only
    // the first marker counts; later ones are just dropped. For example, "Do &not" gives the text
    // "Do not", mnemonic 'n' at index 3.
    StringBuffer realText = new StringBuffer();
    boolean mnemonicAssigned = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    // The loop index is also advanced inside the body when it meets an '&', so each marker
    // consumes the character that follows it.
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // A trailing '&' has no character after it, so it is dropped and the loop ends.
        if (i == text.length()) {
          break;
        }
        // In "&&" the second '&' fails this check and is appended as a literal character; for
        // example, "A&&B" gives the text "A&B" with no mnemonic.
        if (!mnemonicAssigned && text.charAt(i) != '&') {
          mnemonicAssigned = true;
          mnemonic = text.charAt(i);
          // The index is taken in the stripped text, before the mnemonic character is appended, so
          // it points exactly at that character.
          mnemonicIndex = realText.length();
        }
      }
      realText.append(text.charAt(i));
    }
    button.setText(realText.toString());
    // When the text has no marker, the button's mnemonic is left as it was.
    if (mnemonicAssigned) {
      button.setMnemonic(mnemonic);
      button.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

}
