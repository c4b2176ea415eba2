/*
 * Tests for BackButtonEnterListener, which, set as an EditText's editor action listener, turns
 * editor actions into clicks on the button it was built with. setUp gives each test a fresh
 * button, field and counter, and the button's click listener increments the counter, so every
 * assert counts presses.
 */
package com.evnetia.android.cmis.client.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: in the app's input dialogs, "done" on the keyboard or the Enter key presses the dialog's
 * button once, and never a disabled button.
 */
@RunWith(RobolectricTestRunner.class)
public class BackButtonEnterListenerAppJobTest {
    private Button button;
    private EditText field;
    private int clicks;

    @Before
    public void setUp() {
        button = new Button(RuntimeEnvironment.getApplication());
        field = new EditText(RuntimeEnvironment.getApplication());
        clicks = 0;
        button.setOnClickListener(v -> clicks++);
        // Wiring the listener to the field lets field.onEditorAction go through it, as a keyboard
        // would.
        field.setOnEditorActionListener(new BackButtonEnterListener(button));
    }

    @Test
    public void doneActionPressesTheButton() {
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, clicks);
    }

    @Test
    public void enterKeyClicksOnceOnKeyDownOnly() {
        // A second listener is called directly so its return values can be checked. Enter down
        // returns true and clicks (count 1), Enter up returns false, and A down returns false, so
        // the count stays at 1.
        BackButtonEnterListener listener = new BackButtonEnterListener(button);
        assertTrue(listener.onEditorAction(field, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertFalse(listener.onEditorAction(field, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        assertFalse(listener.onEditorAction(field, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(1, clicks);
    }

    @Test
    public void disabledButtonIsNotPressed() {
        // With the button disabled, "done" must leave the counter at 0.
        button.setEnabled(false);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(0, clicks);
    }
}
