/*
 * Combo box whose list rows are check boxes, with each item's checked state kept in a
 * DefaultCheckBoxComboModel. A left-button action event or the space key toggles the current
 * item's state through the model. Each toggle sets _itemChanged, so the next setPopupVisible call
 * keeps the popup open instead of closing it. setSelectedItem first fires a vetoable
 * "selectionChanges" event, and a veto cancels the selection. The renderer draws list rows as
 * check boxes and the closed box as a label showing the model's display value.
 */
package com.oracle.cie.common.ui.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyVetoException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * <p>
 * JComboBox extension for using Check-box Components inside the ComboBoxes.
 * </p>
 * 
 */
public class CheckBoxComboComponent extends JComboBox {

	private static final Logger _log = Logger.getLogger(CheckBoxComboComponent.class.getName());

	/**
	 * Set after a toggle or a vetoed selection; setPopupVisible reads and clears it, so it affects
	 * only the next visibility change.
	 */
	private boolean _itemChanged = false;

	public static final String SELECTION_CHANGES = "selectionChanges";

	public CheckBoxComboComponent() {
		super(new DefaultCheckBoxComboModel());
		init();
	}

	public CheckBoxComboComponent(DefaultCheckBoxComboModel model) {
		super(model);
		init();
	}

	public CheckBoxComboComponent(Object[] items) {
		super(new DefaultCheckBoxComboModel(items));
		init();
	}

	public Object getValue() {
		return getModel().getValue();
	}

	public int getSelectedItemCount() {
		return getModel().getSelectedItemCount();
	}

	public DefaultCheckBoxComboModel getModel() {
		return (DefaultCheckBoxComboModel) super.getModel();

	}

	@Override
	public void setSelectedItem(Object anObject) {

		try {
			Boolean state = getModel().getItemState(anObject);
			// Listeners get the item's current state as the old value and its negation as the new
			// value; any veto skips the selection and the tooltip update.
			fireVetoableChange(SELECTION_CHANGES, state, !state);
		} catch (PropertyVetoException e) {
			_log.log(Level.FINE, "Operation to un-select the last item of combo-box is not permitted.", e);
			_itemChanged = true;
			return;
		}

		super.setSelectedItem(anObject);
		// Refreshed after each accepted selection so the tooltip matches the model's display
		// value.
		super.setToolTipText(getModel().getDisplayValue());
	}

	public void setModel(ComboBoxModel model) {

		// Other model types are rejected because getModel casts to DefaultCheckBoxComboModel on
		// every call.
		if (!(model instanceof DefaultCheckBoxComboModel)) {
			_log.warning("Can not cast the given model " + model.getClass().getCanonicalName() + " to "
					+ DefaultCheckBoxComboModel.class.getCanonicalName());

			throw new IllegalArgumentException("Unsupported Model type");
		}

		super.setModel(model);
	}

	public void setPopupVisible(boolean v) {

		if (_itemChanged) {
			// _itemChanged is true here, so the popup stays open; a click that would normally
			// close it leaves it showing so more items can be checked.
			super.setPopupVisible(_itemChanged);
		} else
			super.setPopupVisible(v);

		_itemChanged = false;
	}

	private void init() {

		setRenderer(new CheckComboBoxRenderer());
		setEditable(false);
		addKeyListener(new KeyListenerImpl());
		addActionListener(getActionListener());

		getAccessibleContext().setAccessibleDescription(
				"Use arrow key to open combobox, and use space bar to select or de-select items");

	}

	private ActionListener getActionListener() {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A mouse click toggles the item; otherwise announce the check state
				if (e.getModifiers() == InputEvent.BUTTON1_MASK) {
					// The model decides which item to toggle; the flag then keeps the popup from
					// closing.
					getModel().toggleSelection();
					_itemChanged = true;

				} else {
					JComboBox cb = (JComboBox) e.getSource();

					boolean state = getModel().getItemState(cb.getSelectedItem());

					// The current description of accessible child 0 is read first so the fired
					// change carries both the old and the new text.
					String oldValue = cb.getAccessibleContext().getAccessibleChild(0).getAccessibleContext().getAccessibleDescription();

					cb.getAccessibleContext().getAccessibleChild(0).getAccessibleContext().firePropertyChange("AccessibleDescription",
							oldValue, " check box  is " + (state ? "checked" : "not checked"));
				}
			}

		};
	}

	private class KeyListenerImpl implements KeyListener {

		public void keyTyped(KeyEvent e) {
		}

		public void keyReleased(KeyEvent e) {
			// The state is toggled on release, after keyPressed has already set the flag that
			// keeps the popup open.
			if (e.getKeyCode() == KeyEvent.VK_SPACE)
				getModel().toggleSelection();
		}

		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_SPACE)
				_itemChanged = true;
		}
	}

	/**
	 * A Cellrenderer for CheckBoxComboComponent.
	 */
	private class CheckComboBoxRenderer implements ListCellRenderer {

		private JCheckBox _checkBox;

		public CheckComboBoxRenderer() {
			// One check box is reused for every row and reconfigured on each call.
			_checkBox = new JCheckBox();
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Index -1 is the closed combo's own display area, which shows a label instead of a
			// check box.
			if (value != null && index > -1) {
				String field = value != null ? value.toString() : null;
				list.setToolTipText(value.toString());

				_checkBox.setText(field);
				_checkBox.setSelected(getModel().getItemState(value));
				// The row under the list selection is drawn gray; null restores the default
				// background for the others.
				_checkBox.setBackground(isSelected ? Color.GRAY : null);

				return _checkBox;
			} else { // this else path will be executed when
				// the mouse is hovered over comboBox
				return new JLabel(getModel().getDisplayValue());
			}
		}
	}
}
