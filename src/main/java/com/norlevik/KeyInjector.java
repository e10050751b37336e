/*
 * Builds one Android input event from the values fixed at construction, stamped with the current
 * uptime, and passes it to a Multiplayer8.Sender; type 1 makes a key event and any other type a
 * single-pointer touch.
 */
package com.norlevik;

import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * One input event for the sender: type 1 is a key event with keyCode, type 0 a touch at (x, y);
 * action 0 is down and 1 is up, as in KeyEvent and MotionEvent.
 */
public final class KeyInjector {

    private final int x;
    private final int y;
    private final int keyCode;
    private final int type;
    private final int action;

    public KeyInjector(int x, int y, int keyCode, int type, int action) {
        this.x = x;
        this.y = y;
        this.keyCode = keyCode;
        this.type = type;
        this.action = action;
    }

    public final void send(Multiplayer8.Sender sender) {
        final long now = SystemClock.uptimeMillis();
        final InputEvent event;
        if (this.type == 1) {
            // Down time and event time are both now and the repeat count is 0, so every call is a
            // fresh press or release.
            event = new KeyEvent(now, now, this.action, this.keyCode, 0);
        } else {
            event = MotionEvent.obtain(now, now, this.action, this.x, this.y, 0);
        }
        sender.send(event);
    }

    /**
     * The stick's direction keys go the same way as any other key.
     */
    public final void sendDirection(Multiplayer8.Sender sender) {
        send(sender);
    }
}
