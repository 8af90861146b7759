package com.oracle.cie.common.ui.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;

/**
 * Combo box model of a {@link CheckBoxComboComponent}: each item is checked or not, and the
 * selected item is the one the next toggle applies to.
 */
public class DefaultCheckBoxComboModel extends DefaultComboBoxModel {

	private Set<Object> _checked = new HashSet<Object>();

	public DefaultCheckBoxComboModel() {
		super();
	}

	public DefaultCheckBoxComboModel(Object[] items) {
		super(items);
	}

	/**
	 * @return the checked items, in list order.
	 */
	public Object getValue() {
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < getSize(); i++) {
			if (_checked.contains(getElementAt(i)))
				values.add(getElementAt(i));
		}
		return values.toArray();
	}

	public int getSelectedItemCount() {
		return ((Object[]) getValue()).length;
	}

	public boolean getItemState(Object item) {
		return item != null && _checked.contains(item);
	}

	/**
	 * @return the checked items joined by ", ".
	 */
	public String getDisplayValue() {
		StringBuilder sb = new StringBuilder();
		for (Object value : (Object[]) getValue()) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * Flips the check state of the selected item.
	 */
	public void toggleSelection() {
		Object item = getSelectedItem();
		if (item == null)
			return;
		if (!_checked.remove(item))
			_checked.add(item);
		int index = getIndexOf(item);
		fireContentsChanged(this, index, index);
	}
}
