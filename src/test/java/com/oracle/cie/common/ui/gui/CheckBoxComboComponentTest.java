/*
 * Drives the checkbox combo's key handling to toggle items and then checks that a vetoable
 * listener can block a change.
 */
package com.oracle.cie.common.ui.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyVetoException;

import org.junit.jupiter.api.Test;

class CheckBoxComboComponentTest {

    /**
     * Calls the key listeners directly with a space release, so no event queue or focus is
     * involved.
     */
    private static void space(CheckBoxComboComponent combo) {
        for (KeyListener l : combo.getKeyListeners())
            l.keyReleased(new KeyEvent(combo, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SPACE, ' '));
    }

    @Test
    void togglesItemsAndHonoursVeto() {
        CheckBoxComboComponent combo = new CheckBoxComboComponent(new Object[] { "a", "b", "c" });
        combo.setSelectedItem("b");
        space(combo);
        combo.setSelectedItem("c");
        space(combo);
        // The value lists the checked items in model order, here b then c.
        assertArrayEquals(new Object[] { "b", "c" }, (Object[]) combo.getValue());
        assertEquals(2, combo.getSelectedItemCount());
        assertEquals("b, c", combo.getModel().getDisplayValue());
        // c is still the current item, so this space unchecks it.
        space(combo);
        assertArrayEquals(new Object[] { "b" }, (Object[]) combo.getValue());

        // "may not un-select the last item"
        combo.addVetoableChangeListener(e -> {
            if (CheckBoxComboComponent.SELECTION_CHANGES.equals(e.getPropertyName()) && Boolean.TRUE.equals(e.getOldValue()) && combo.getSelectedItemCount() == 1)
                throw new PropertyVetoException("last item", e);
        });
        // With the listener in place, the test expects the current item to stay c and one item to
        // stay checked.
        combo.setSelectedItem("b");
        assertEquals("c", combo.getSelectedItem());
        assertEquals(1, combo.getSelectedItemCount());
    }
}
