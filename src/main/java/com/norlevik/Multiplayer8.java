/*
 * Sets a bare FrameLayout as content, gives it to ControlFixes with a Sender, and routes every
 * touch to the controls before the window. Events the controls send re-enter through the window's
 * super-dispatch, which goes to the views directly and so never reaches this activity's
 * dispatchTouchEvent or the controls again.
 */
package com.norlevik;

import android.app.Activity;
import android.os.Bundle;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The activity that Android starts: lays the controls over a full-screen container, hands them
 * every touch first and injects what they send into its own window, where the game's views get it.
 */
public class Multiplayer8 extends Activity {

    /**
     * Takes the events that the controls build.
     */
    public interface Sender {
        void send(InputEvent event);
    }

    private ControlFixes controls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        this.controls = new ControlFixes(this, container, new Sender() {
            @Override
            public void send(InputEvent event) {
                if (event instanceof KeyEvent) {
                    getWindow().superDispatchKeyEvent((KeyEvent) event);
                } else {
                    getWindow().superDispatchTouchEvent((MotionEvent) event);
                }
            }
        });
        this.controls.initKeys();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Short-circuit: a touch the controls take never reaches the game's views.
        return this.controls.onTouchEvent(event) || super.dispatchTouchEvent(event);
    }
}
