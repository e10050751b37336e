/*
 * Drives Multiplayer8 through Play's helpers and checks the key events the game view logs, the
 * stick image shown and where each control sits. Each test gets a fresh activity; touch idles the
 * main looper after each dispatch so posted work settles before the asserts, and the After step
 * lifts anything still held.
 */
package com.norlevik;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.kingg.fighttt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the controls, each through Multiplayer8 as Play starts it, on a 1920x1080 screen:
 * the stick spans (32, 670)-(410, 1048) around (221, 859); key T spans (1672, 832)-(1888, 1048).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ControlsTest {

    // The container's children in the order that initKeys adds them.
    private static final int NONE = 0, RIGHT = 1, LEFT = 2, UP = 3, DOWN = 4,
            UP_RIGHT = 5, UP_LEFT = 6, DOWN_RIGHT = 7, DOWN_LEFT = 8, KEY_T = 9, KEY_Y = 10;

    /**
     * Appended to by the game view's listener in arrival order, so the order of downs and ups is
     * part of each check.
     */
    private final List<String> keys = new ArrayList<String>();
    private Multiplayer8 activity;
    private ViewGroup container;

    @Before
    public void start() {
        this.activity = Play.start(this.keys);
        // Child 1, since Play.start puts the game view at index 0 under the controls' container.
        this.container = (ViewGroup) ((ViewGroup) this.activity.findViewById(android.R.id.content)).getChildAt(1);
    }

    @After
    public void releaseDirection() {
        // A cancel with no fingers, so a test that ends mid-press still lets the controls release
        // its keys.
        touch(ACTION_CANCEL, 0, 0);
    }

    private boolean touch(int action, int... xy) {
        boolean taken = this.activity.dispatchTouchEvent(Play.touch(action, xy));
        shadowOf(Looper.getMainLooper()).idle();
        return taken;
    }

    /** Checks the key events since the last call. */
    private void assertKeys(String... expected) {
        assertEquals(Arrays.asList(expected), this.keys);
        this.keys.clear();
    }

    private void assertStickShows(int child) {
        for (int i = NONE; i <= DOWN_LEFT; i++) {
            assertEquals("stick image " + i, i == child ? View.VISIBLE : View.INVISIBLE,
                    this.container.getChildAt(i).getVisibility());
        }
    }

    @Test
    public void startShowsStickAndKeysFullScreen() {
        assertTrue((this.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(1920, this.container.getWidth());
        assertEquals(1080, this.container.getHeight());
        assertEquals(12, this.container.getChildCount());
        for (int i = 0; i < 12; i++) {
            assertNotNull("image " + i, this.container.getChildAt(i).getBackground());
        }
        assertEquals(R.drawable.knone, shadowOf(this.container.getChildAt(NONE).getBackground()).getCreatedFromResId());
        assertStickShows(NONE);
        View stick = this.container.getChildAt(NONE);
        assertEquals(32, stick.getLeft());
        assertEquals(1048, stick.getBottom());
        int[] bottoms = {1048, 800, 552};
        for (int i = 0; i < 3; i++) {
            View key = this.container.getChildAt(KEY_T + i);
            assertEquals(R.drawable.ktouch0 + i, shadowOf(key.getBackground()).getCreatedFromResId());
            assertEquals(1888, key.getRight());
            assertEquals(bottoms[i], key.getBottom());
        }
    }

    @Test
    public void stickPressesItsDirectionReleasingTheOldFirst() {
        // Four pixels right of and above the centre: the touch is taken but picks no direction.
        assertTrue(touch(ACTION_DOWN, 225, 855));
        assertKeys();
        assertStickShows(NONE);
        touch(ACTION_MOVE, 221, 700);
        assertKeys("key W down");
        assertStickShows(UP);
        // 179 right and 159 up is about 42 degrees, inside the up-right sector; the old W goes up
        // before the new pair goes down, D before W.
        touch(ACTION_MOVE, 400, 700);
        assertKeys("key W up", "key D down", "key W down");
        assertStickShows(UP_RIGHT);
        // Even D, which stays in the new set, is released and pressed again.
        touch(ACTION_MOVE, 400, 859);
        assertKeys("key D up", "key W up", "key D down");
        touch(ACTION_MOVE, 230, 850);
        assertKeys("key D up");
        assertStickShows(NONE);
    }

    @Test
    public void eightSectorsWithTwoKeysOnDiagonals() {
        // Each row holds a point, the image expected and its keys in press order; the last is 80
        // right and 114 down of the centre, about 35 degrees from down, so it falls in DOWN_RIGHT.
        Object[][] sectors = {
                {221, 709, UP, "W"}, {221, 1009, DOWN, "S"}, {71, 859, LEFT, "A"}, {371, 859, RIGHT, "D"},
                {71, 709, UP_LEFT, "A W"}, {371, 709, UP_RIGHT, "D W"},
                {71, 1009, DOWN_LEFT, "A S"}, {371, 1009, DOWN_RIGHT, "D S"},
                // Cardinals take 60 degrees and diagonals 30: 25 degrees right of down is still down.
                {271, 966, DOWN, "S"}, {301, 973, DOWN_RIGHT, "D S"},
        };
        for (Object[] sector : sectors) {
            touch(ACTION_DOWN, (Integer) sector[0], (Integer) sector[1]);
            assertStickShows((Integer) sector[2]);
            List<String> expected = new ArrayList<String>();
            for (String key : ((String) sector[3]).split(" ")) {
                expected.add("key " + key + " down");
            }
            assertEquals(expected, this.keys);
            touch(ACTION_UP, (Integer) sector[0], (Integer) sector[1]);
            // Drops the lift's releases so the next row starts from an empty list.
            this.keys.clear();
        }
    }

    @Test
    public void lastFingerUpReleasesTheStick() {
        touch(ACTION_DOWN, 400, 1040);
        assertKeys("key D down", "key S down");
        // The only finger lifting releases every key the stick holds.
        touch(ACTION_UP, 400, 1040);
        assertKeys("key D up", "key S up");
        assertStickShows(NONE);
    }

    @Test
    public void stickFingerUpReleasesOnlyTheDirectionAndCancelReleasesAll() {
        touch(ACTION_DOWN, 1780, 940);
        // Finger 0 holds key T; finger 1, the last in the event, lands 159 above the stick centre.
        touch(ACTION_POINTER_DOWN, 1780, 940, 221, 700);
        assertKeys("key T down", "key W down");
        // Pointer up acts on index 1, the stick finger, so T stays down.
        assertTrue(touch(ACTION_POINTER_UP, 1780, 940, 221, 700));
        assertKeys("key W up");
        assertStickShows(NONE);
        touch(ACTION_POINTER_DOWN, 1780, 940, 71, 859);
        assertKeys("key A down");
        // Cancel releases the stick's direction first, then the held key.
        assertTrue(touch(ACTION_CANCEL, 1780, 940, 71, 859));
        assertKeys("key A up", "key T up");
        assertStickShows(NONE);
        touch(ACTION_UP, 1780, 940);
        assertKeys();
    }

    @Test
    public void keyPressesAndGrowsUntilLifted() {
        View key = this.container.getChildAt(KEY_T);
        assertTrue(touch(ACTION_DOWN, 1780, 940));
        assertKeys("key T down");
        // A pressed key grows from 216 to 220 square while held and shrinks back on release.
        assertEquals(220, key.getWidth());
        assertEquals(220, key.getHeight());
        touch(ACTION_UP, 1780, 940);
        assertKeys("key T up");
        assertEquals(216, key.getWidth());
    }

    @Test
    public void keysAndStickWorkTogetherWithoutSecondPress() {
        touch(ACTION_DOWN, 400, 859);
        assertTrue(touch(ACTION_POINTER_DOWN, 400, 859, 1780, 940));
        assertKeys("key D down", "key T down");
        // (1780, 700) lies in key Y, which spans 584 to 800 down the same column.
        touch(ACTION_POINTER_DOWN, 400, 859, 1780, 940, 1780, 700);
        assertKeys("key Y down");
        // The key finger's own lift releases its key alone.
        assertTrue(touch(ACTION_POINTER_UP, 400, 859, 1780, 940, 1780, 700));
        assertKeys("key Y up");
        assertEquals(216, this.container.getChildAt(KEY_Y).getWidth());
        assertEquals(220, this.container.getChildAt(KEY_T).getWidth());
        // After the lift the stick and T fingers are pointers 0 and 1; moving the stick finger
        // swaps D for W while T is neither released nor pressed again.
        touch(ACTION_MOVE, 221, 700, 1780, 940);
        assertKeys("key D up", "key W down");
    }

    @Test
    public void touchOnNoControlGoesOnToTheWindow() {
        final List<MotionEvent> received = new ArrayList<MotionEvent>();
        ((ViewGroup) this.activity.findViewById(android.R.id.content)).getChildAt(0)
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Copied because the dispatched event may be recycled once dispatch
                        // returns.
                        received.add(MotionEvent.obtain(event));
                        return false;
                    }
                });
        // (960, 300) hits no control, so the touch falls through to the game view, whose listener
        // returns false, and dispatch returns false.
        assertFalse(touch(ACTION_DOWN, 960, 300));
        assertEquals(1, received.size());
        assertEquals(960, received.get(0).getX(), 0);
        touch(ACTION_UP, 960, 300);
        // A touch on a key is taken by the controls and never reaches the game view.
        assertTrue(touch(ACTION_DOWN, 1780, 940));
        assertEquals(1, received.size());
        assertKeys("key T down");
    }
}
