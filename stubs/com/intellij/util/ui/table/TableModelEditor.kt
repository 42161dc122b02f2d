// Stand-in for the IDE's table editor of an item list.
package com.intellij.util.ui.table

import com.intellij.ui.*
import com.intellij.util.Function
import com.intellij.util.ui.ColumnInfo
import javax.swing.*
import javax.swing.table.AbstractTableModel

@Suppress("UNCHECKED_CAST")
class TableModelEditor<T>(private val columns: Array<ColumnInfo<*, *>>, private val itemEditor: DialogItemEditor<T>, emptyText: String) {
  abstract class EditableColumnInfo<Item, Aspect> : ColumnInfo<Item, Aspect>("") {
    override fun isCellEditable(item: Item) = true
  }
  interface DialogItemEditor<T> {
    fun clone(item: T, forInPlaceEditing: Boolean): T
    fun getItemClass(): Class<T>
    fun edit(item: T, mutator: Function<T, T>, isAdd: Boolean)
    fun applyEdited(oldItem: T, newItem: T)
    fun isUseDialogToAdd() = false
  }
  private var original = listOf<T>()
  private var rows = ArrayList<T>()
  private fun col(c: Int) = columns[c] as ColumnInfo<T, Any?>
  private val model = object : AbstractTableModel() {
    override fun getRowCount() = rows.size
    override fun getColumnCount() = columns.size
    override fun getColumnName(c: Int) = columns[c].name
    override fun getColumnClass(c: Int) = columns[c].getColumnClass()
    override fun isCellEditable(r: Int, c: Int) = col(c).isCellEditable(rows[r])
    override fun getValueAt(r: Int, c: Int) = col(c).valueOf(rows[r])
    override fun setValueAt(v: Any?, r: Int, c: Int) = col(c).setValue(rows[r], v)
  }
  /**
   * The empty text becomes a tooltip here, whereas the IDE's editor shows it inside the table when
   * there are no rows.
   */
  private val table = JTable(model).apply { toolTipText = emptyText }
  private var component: JComponent? = null
  fun createComponent() = ToolbarDecorator.createDecorator(table).setAddAction { add() }.setEditAction { edit() }.createPanel().also { component = it }
  private fun add() {
    val item = itemEditor.getItemClass().getDeclaredConstructor().newInstance()
    var added = false
    val mutator = Function<T, T> { it.also { if (!added) { added = true; rows += it; model.fireTableDataChanged() } } }
    if (itemEditor.isUseDialogToAdd()) itemEditor.edit(item, mutator, true) else mutator.`fun`(item)
  }
  // the dialog edits a copy, which applyEdited then puts into the selected row
  private fun edit() {
    val row = table.selectedRow.takeIf { it >= 0 } ?: return
    val copy = itemEditor.clone(rows[row], false)
    var edited = false
    itemEditor.edit(rows[row], Function { edited = true; copy }, false)
    if (edited) { itemEditor.applyEdited(rows[row], copy); model.fireTableRowsUpdated(row, row) }
  }
  fun enabled(value: Boolean) { component?.let { GuiUtils.enableChildren(value, it) } }
  fun reset(items: List<T>) {
    table.cellEditor?.cancelCellEditing()
    original = items
    rows = items.mapTo(ArrayList()) { itemEditor.clone(it, false) }
    model.fireTableDataChanged()
  }
  fun isModified(): Boolean {
    table.cellEditor?.stopCellEditing()
    return rows.size != original.size || rows.indices.any { r -> columns.indices.any { col(it).valueOf(rows[r]) != col(it).valueOf(original[r]) } }
  }
  fun apply(): List<T> = ArrayList(rows).also { isModified(); reset(it) }
}
