/*
 * Test helpers plus a runnable example: start builds Multiplayer8 under Robolectric with a focused
 * listening view beneath the controls, touch builds a multi-finger touchscreen MotionEvent, and
 * play turns the touches property into such events, dispatches each and prints the keys it
 * produced and whether the touch was taken. Key events are seen only if they reach the focused
 * view.
 */
package com.norlevik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start example: plays the touches of the property touches on Multiplayer8 as the touch screen
 * would, and prints the key events that reach the game's window.
 * mvn -q test -Dtest=Play -Dtouches="down 221,700; move 400,859; up 400,859"
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class Play {

    /**
     * Each name's index is its MotionEvent action code, so down is 0 and pointer_up 6; the null
     * holds code 4, ACTION_OUTSIDE, which no name can match.
     */
    private static final List<String> ACTIONS = Arrays.asList(
            "down", "up", "move", "cancel", null, "pointer_down", "pointer_up");

    /**
     * Starts Multiplayer8 as Android does and puts a plain focusable view under the controls, as
     * the game would; each key event it gets is added to keys as "key W down" or "key W up".
     */
    static Multiplayer8 start(final List<String> keys) {
        Multiplayer8 activity = Robolectric.buildActivity(Multiplayer8.class).setup().get();
        View game = new View(activity);
        game.setFocusable(true);
        game.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // getDisplayLabel gives the key's printed letter, such as W for KEYCODE_W.
                keys.add("key " + event.getDisplayLabel()
                        + (event.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
                return true;
            }
        });
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(game, 0);
        // The view went in at index 0, behind the controls' container, which ControlsTest then
        // finds at index 1; idling settles the new view before it asks for focus.
        shadowOf(Looper.getMainLooper()).idle();
        // Focus is what lets injected key events dispatched through the window reach this view.
        game.requestFocus();
        return activity;
    }

    /**
     * A touch with one (x, y) pair a finger, pointer ids 0, 1, ... in that order; for
     * pointer_down and pointer_up the last finger acts.
     */
    static MotionEvent touch(int action, int... xy) {
        // Whole pairs only: a trailing odd value is ignored.
        final int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // The acting pointer's index goes in the upper action bits: three fingers with
            // pointer_up give 6 | 2 << 8, 518.
            action |= (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        final long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void play() {
        List<String> keys = new ArrayList<String>();
        Multiplayer8 activity = start(keys);
        // An unset property gives one empty entry, which fails the lookup below and prints unknown
        // action.
        for (String touch : System.getProperty("touches", "").split(";")) {
            String[] parts = touch.trim().split("\\s+");
            int action = ACTIONS.indexOf(parts[0]);
            if (action < 0) {
                System.out.println("unknown action: " + parts[0]);
                return;
            }
            // For example "move 221,700 1780,940" has three parts and so four coordinates.
            int[] xy = new int[2 * (parts.length - 1)];
            for (int i = 1; i < parts.length; i++) {
                String[] point = parts[i].split(",");
                try {
                    xy[2 * i - 2] = Integer.parseInt(point[0]);
                    xy[2 * i - 1] = Integer.parseInt(point[1]);
                } catch (RuntimeException e) {
                    System.out.println("malformed point: " + parts[i]);
                    return;
                }
            }
            boolean taken = activity.dispatchTouchEvent(touch(action, xy));
            for (String key : keys) {
                System.out.println(key);
            }
            keys.clear();
            System.out.println(touch.trim() + (taken ? " -> taken" : " -> passed on"));
        }
    }
}
