/*
 * Turns touches on an overlay into key events: a stick in the lower left yields direction keys,
 * and three buttons stacked in the lower right yield their own key codes, all sent through the
 * sender given to the constructor. The constructor measures the display, builds every view and
 * writes the static direction key codes. initKeys then places the views in the container once, and
 * it must run before onTouchEvent, which reads the bounds it sets. onTouchEvent walks every
 * pointer, maps a stick touch to one of eight direction codes, and presses or releases keys as
 * that code changes. The static DirectionState keeps the last direction between events, and each
 * KeyLayout records which pointer holds it, so lifting that finger releases it.
 */
package com.norlevik;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.kingg.fighttt.R;

import java.util.ArrayList;
import java.util.List;

public final class ControlFixes {

    // constants
    private final float piValue = (float) Math.PI;
    /**
     * Read in two places: as the smallest normalised stick magnitude that yields a direction, and
     * as the fraction of screen width inside which a floating stick may start (x below 384 on a
     * 1920-wide display).
     */
    private final float deadZone = 0.2f;
    /**
     * Only bounds the floating-stick start zone: a touch must have y above screenHeight * (1 -
     * 0.6), so with height 1080 it must be below y = 432.
     */
    private final float pressThreshold = 0.6f;
    /**
     * Sizes scale with screen height alone: with height 1080 a key is 216 px and the stick 378 px.
     */
    private final float keyRatio = 0.2f;
    private final float stickSizeRatio = 0.35f;
    private final float keyOffsetRatio = 0.2f;
    /**
     * All four margins are multiplied by screenHeight in initKeys, so with height 1080 each is
     * 32.4 and is truncated to 32 where it is cast to int.
     */
    private final float marginLeftRatio = 0.03f;
    private final float marginBottomRatio = 0.03f;
    private final float marginRightRatio = 0.03f;
    private final float marginTopRatio = 0.03f;

    // config
    // - 4 = 4-way sticks
    // - 8 = 8-way sticks
    private int directionCount = 8;

    // layout mode selects the direction keys
    // - 0 = DPAD_*
    // - 1 = WASD
    private int layoutMode = 1;

    // true: the stick is placed where the lower left part of the screen is touched
    private boolean stickEnabled = false;
    // false: touches outside the stick are sent as plain touch events
    private boolean useKeyLayouts = true;

    // injection managers
    private Multiplayer8.Sender sender;

    // metrics
    private int screenWidth;
    /**
     * Display size read once in the constructor; every bounds rectangle is computed against these
     * values and nothing shown here updates them afterwards.
     */
    private int screenHeight;
    /**
     * Square side lengths in pixels, derived once from screenHeight in the constructor.
     */
    private int stickSize;
    private int keySize;

    // inputs
    Rect stickBounds;
    /**
     * Filled by initKeys in the order touchKey0, touchKey1, touchKey2; touch handling scans it
     * both for hits and for keys held by a given pointer.
     */
    public List<KeyLayout> keyLayouts;

    /**
     * All nine stick views share one position and size; showStick keeps at most one of them
     * visible, so they act as a single image that changes with the direction.
     */
    public StickLayout stickUp;
    public StickLayout stickDown;
    public StickLayout stickLeft;
    public StickLayout stickRight;
    public StickLayout stickUpLeft;
    public StickLayout stickUpRight;
    public StickLayout stickDownLeft;
    public StickLayout stickDownRight;

    /**
     * Buttons sending KEYCODE_T, KEYCODE_Y and KEYCODE_U; their bounds stay empty until initKeys
     * sets them, and an empty Rect contains no point, so no touch hits them before that.
     */
    public KeyLayout touchKey0;
    public KeyLayout touchKey1;
    public KeyLayout touchKey2;

    public StickLayout stickNone;

    /**
     * Set by initKeys; it stops a second call from adding the same views again, which would throw
     * IllegalStateException because they already have a parent.
     */
    public boolean layoutAdded = false;
    /**
     * Used only for the floating stick: true from the touch that places it until the stick finger
     * lifts or the gesture ends, so a second finger in the start zone does not add the views
     * again.
     */
    private boolean stickTouchStarted = false;

    private FrameLayout container;

    /**
     * Builds the views but adds none of them to the container; that is left to initKeys or, for a
     * floating stick, to the first touch in the start zone.
     */
    public ControlFixes(Context context, FrameLayout container, Multiplayer8.Sender sender) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        this.screenWidth = display.getWidth();
        this.screenHeight = display.getHeight();

        this.stickBounds = new Rect();
        this.keyLayouts = new ArrayList<KeyLayout>();
        this.container = container;
        this.sender = sender;

        stickRight = new StickLayout(context, R.drawable.kright);
        stickLeft = new StickLayout(context, R.drawable.kleft);
        stickUp = new StickLayout(context, R.drawable.kup);
        stickDown = new StickLayout(context, R.drawable.kdown);
        stickUpRight = new StickLayout(context, R.drawable.kup_right);
        stickUpLeft = new StickLayout(context, R.drawable.kup_left);
        stickDownRight = new StickLayout(context, R.drawable.kdown_right);
        stickDownLeft = new StickLayout(context, R.drawable.kdown_left);
        stickNone = new StickLayout(context, R.drawable.knone);

        touchKey0 = new KeyLayout(context, KeyEvent.KEYCODE_T, R.drawable.ktouch0);
        touchKey1 = new KeyLayout(context, KeyEvent.KEYCODE_Y, R.drawable.ktouch1);
        touchKey2 = new KeyLayout(context, KeyEvent.KEYCODE_U, R.drawable.ktouch2);

        // With height 1080: stickSize = (int) 378.0 = 378 and keySize = (int) 216.0 = 216.
        this.stickSize = (int) (screenHeight * stickSizeRatio);
        this.keySize = (int) (screenHeight * keyRatio);

        // KeyCodes holds static fields, so this overwrites the values for every instance; with
        // layoutMode 1 the WASD codes replace the DPAD defaults set in its static initializer.
        if (layoutMode == 0) {
            KeyCodes.keyLeft = KeyEvent.KEYCODE_DPAD_LEFT;
            KeyCodes.keyRight = KeyEvent.KEYCODE_DPAD_RIGHT;
            KeyCodes.keyUp = KeyEvent.KEYCODE_DPAD_UP;
            KeyCodes.keyDown = KeyEvent.KEYCODE_DPAD_DOWN;
        } else if (layoutMode == 1) {
            KeyCodes.keyLeft = KeyEvent.KEYCODE_A;
            KeyCodes.keyRight = KeyEvent.KEYCODE_D;
            KeyCodes.keyUp = KeyEvent.KEYCODE_W;
            KeyCodes.keyDown = KeyEvent.KEYCODE_S;
        }
    }

    /**
     * Adds the fixed stick, unless the stick floats, and the three buttons, and gives each button
     * its touch bounds in display coordinates. The guard makes repeat calls do nothing.
     */
    public final void initKeys() {
        if (!layoutAdded) {
            final float marginLeft = this.screenHeight * this.marginLeftRatio;
            final float marginBottom = this.screenHeight * this.marginBottomRatio;
            final float marginRight = this.screenHeight * this.marginRightRatio;
            final float marginTop = this.screenHeight * this.marginTopRatio;
            // A floating stick is not placed here; onTouchEvent adds its views where the touch
            // lands.
            if (!stickEnabled) {
                addStickViews((int) marginLeft, (int) marginBottom);
            }
            // Buttons stack upward from the bottom-right corner, each bottom margin one key plus
            // one margin above the last. With keySize 216 and margin 32 the bottom margins are 32,
            // 32*2+216 = 280 and 32*3+432 = 528. The cast binds before the multiplication, so the
            // truncated margin is what gets multiplied.
            this.container.addView(touchKey0,
                    rightBottomParams(keySize, keySize, (int) marginRight, (int) marginTop));
            touchKey0.bounds = keyBoundsAt((int) marginRight, (int) marginTop);
            this.keyLayouts.add(touchKey0);

            this.container.addView(touchKey1,
                    rightBottomParams(keySize, keySize, (int) marginRight, (int) marginTop * 2 + keySize));
            touchKey1.bounds = keyBoundsAt((int) marginRight, (int) marginTop * 2 + keySize);
            this.keyLayouts.add(touchKey1);

            this.container.addView(touchKey2,
                    rightBottomParams(keySize * 3 / 4, keySize * 3 / 4, (int) marginRight, (int) marginTop * 3 + keySize * 2));
            // keyBoundsAt always returns a full keySize square, so touchKey2's bounds are shrunk
            // next to match its 3/4-size view.
            touchKey2.bounds = keyBoundsAt((int) marginRight, (int) marginTop * 3 + keySize * 2);
            // Keeps the bottom-right corner and pulls left and top in to a 3/4 square: with
            // keySize 216 the side becomes 216*3/4 = 162.
            touchKey2.bounds.left = touchKey2.bounds.right - keySize * 3 / 4;
            touchKey2.bounds.top = touchKey2.bounds.bottom - keySize * 3 / 4;
            this.keyLayouts.add(touchKey2);
        }
        layoutAdded = true;
    }

    /**
     * marginBottom is the same value given to leftBottomParams as bottomMargin. Bounds use display
     * coordinates, so they line up with touch coordinates only while the container spans the
     * display. With height 1080, stickSize 378 and margin 32: bounds (32, 670)-(410, 1048), centre
     * (221, 859).
     */
    private void setStickBounds(int stickSize, int marginLeft, int marginBottom) {
        this.stickBounds.left = marginLeft;
        this.stickBounds.top = screenHeight - stickSize - marginBottom;
        this.stickBounds.right = marginLeft + stickSize;
        this.stickBounds.bottom = screenHeight - marginBottom;
        this.stickMin.x = this.stickBounds.left;
        this.stickMin.y = this.stickBounds.top;
        this.stickMax.x = this.stickBounds.right;
        this.stickMax.y = this.stickBounds.bottom;
        this.stickCenter.x = this.stickBounds.left + stickSize / 2;
        this.stickCenter.y = screenHeight - stickSize / 2 - marginBottom;
    }

    /**
     * Returns a keySize square whose bottom-right corner is offset from the display's bottom-right
     * corner by the given margins, matching a view laid out by rightBottomParams with the same
     * margins. With width 1920, height 1080, keySize 216 and margins 32: (1672, 832)-(1888, 1048).
     */
    private Rect keyBoundsAt(int rightMargin, int bottomMargin) {
        Rect result = new Rect();
        result.left = screenWidth - this.keySize - rightMargin;
        result.top = screenHeight - this.keySize - bottomMargin;
        result.right = screenWidth - rightMargin;
        result.bottom = screenHeight - bottomMargin;
        return result;
    }

    /**
     * Sends the key or keys of the given direction code with a final argument of 1, the same value
     * togglePressed sends when a button is let go. Diagonals release both of their keys. A value
     * of -1, or any other value outside 0 to 7, matches no case and sends nothing, so callers may
     * pass a direction that was never pressed.
     */
    private void releaseDirection(int direction) {
        switch (direction) {
            case 0:
                new KeyInjector(0, 0, KeyCodes.keyUp, 1, 1).sendDirection(sender);
                break;
            case 1:
                new KeyInjector(0, 0, KeyCodes.keyDown, 1, 1).sendDirection(sender);
                break;
            case 2:
                new KeyInjector(0, 0, KeyCodes.keyLeft, 1, 1).sendDirection(sender);
                break;
            case 3:
                new KeyInjector(0, 0, KeyCodes.keyRight, 1, 1).sendDirection(sender);
                break;
            case 4:
                new KeyInjector(0, 0, KeyCodes.keyLeft, 1, 1).sendDirection(sender);
                new KeyInjector(0, 0, KeyCodes.keyUp, 1, 1).sendDirection(sender);
                break;
            case 5:
                new KeyInjector(0, 0, KeyCodes.keyRight, 1, 1).sendDirection(sender);
                new KeyInjector(0, 0, KeyCodes.keyUp, 1, 1).sendDirection(sender);
                break;
            case 6:
                new KeyInjector(0, 0, KeyCodes.keyLeft, 1, 1).sendDirection(sender);
                new KeyInjector(0, 0, KeyCodes.keyDown, 1, 1).sendDirection(sender);
                break;
            case 7:
                new KeyInjector(0, 0, KeyCodes.keyRight, 1, 1).sendDirection(sender);
                new KeyInjector(0, 0, KeyCodes.keyDown, 1, 1).sendDirection(sender);
                break;
        }
    }

    /**
     * Hides all nine stick views first, so that no earlier image stays on screen, then shows the
     * single view for the code. A code of -1 shows the neutral image; a value outside -1 to 7
     * leaves all of them hidden.
     */
    private void showStick(int direction) {
        stickNone.setVisibility(View.INVISIBLE);

        // 4-way
        stickDown.setVisibility(View.INVISIBLE);
        stickUp.setVisibility(View.INVISIBLE);
        stickRight.setVisibility(View.INVISIBLE);
        stickLeft.setVisibility(View.INVISIBLE);

        // 8-way
        stickDownRight.setVisibility(View.INVISIBLE);
        stickUpRight.setVisibility(View.INVISIBLE);
        stickDownLeft.setVisibility(View.INVISIBLE);
        stickUpLeft.setVisibility(View.INVISIBLE);

        switch (direction) {
            case -1:
                stickNone.setVisibility(View.VISIBLE);
                break;

            // 4-way
            case 0:
                stickUp.setVisibility(View.VISIBLE);
                break;
            case 1:
                stickDown.setVisibility(View.VISIBLE);
                break;
            case 2:
                stickLeft.setVisibility(View.VISIBLE);
                break;
            case 3:
                stickRight.setVisibility(View.VISIBLE);
                break;

            // 8-way
            case 4:
                stickUpLeft.setVisibility(View.VISIBLE);
                break;
            case 5:
                stickUpRight.setVisibility(View.VISIBLE);
                break;
            case 6:
                stickDownLeft.setVisibility(View.VISIBLE);
                break;
            case 7:
                stickDownRight.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Removes only the five views that the 4-way floating path adds; removeView on a view the
     * container does not hold does nothing.
     */
    private void removeFourWayViews() {
        container.removeView(stickNone);
        container.removeView(stickUp);
        container.removeView(stickDown);
        container.removeView(stickLeft);
        container.removeView(stickRight);
    }

    /**
     * Removes all nine views that addStickViews adds, so the next floating touch can add them
     * again without an exception.
     */
    private void removeEightWayViews() {
        container.removeView(stickNone);
        container.removeView(stickUp);
        container.removeView(stickDown);
        container.removeView(stickLeft);
        container.removeView(stickRight);
        container.removeView(stickUpRight);
        container.removeView(stickDownRight);
        container.removeView(stickUpLeft);
        container.removeView(stickDownLeft);
    }

    /**
     * Stacks all nine stick views at the same spot with identical params. Only the neutral view is
     * left visible, and the final setStickBounds makes the touch area match where the views were
     * placed.
     */
    private void addStickViews(int marginLeft, int marginBottom) {
        container.addView(stickNone,
                leftBottomParams(stickSize, stickSize, marginLeft, marginBottom));

        container.addView(stickRight,
                leftBottomParams(stickSize, stickSize, marginLeft, marginBottom));
        stickRight.setVisibility(View.INVISIBLE);

        container.addView(stickLeft,
                leftBottomParams(stickSize, stickSize, marginLeft, marginBottom));
        stickLeft.setVisibility(View.INVISIBLE);

        container.addView(stickUp,
                leftBottomParams(stickSize, stickSize, marginLeft, marginBottom));
        stickUp.setVisibility(View.INVISIBLE);

        container.addView(stickDown,
                leftBottomParams(stickSize, stickSize, marginLeft, marginBottom));
        stickDown.setVisibility(View.INVISIBLE);

        container.addView(stickUpRight,
                leftBottomParams(stickSize, stickSize, marginLeft, marginBottom));
        stickUpRight.setVisibility(View.INVISIBLE);

        container.addView(stickUpLeft,
                leftBottomParams(stickSize, stickSize, marginLeft, marginBottom));
        stickUpLeft.setVisibility(View.INVISIBLE);

        container.addView(stickDownRight,
                leftBottomParams(stickSize, stickSize, marginLeft, marginBottom));
        stickDownRight.setVisibility(View.INVISIBLE);

        container.addView(stickDownLeft,
                leftBottomParams(stickSize, stickSize, marginLeft, marginBottom));
        stickDownLeft.setVisibility(View.INVISIBLE);

        setStickBounds(stickSize, marginLeft, marginBottom);
    }

    /**
     * FrameLayout params that pin a view to the container's bottom-left corner, offset by the
     * given margins.
     */
    private static FrameLayout.LayoutParams leftBottomParams(int width, int height, int leftMargin, int bottomMargin) {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = leftMargin;
        params.bottomMargin = bottomMargin;
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        return params;
    }

    /**
     * Same as leftBottomParams but pinned to the bottom-right corner, with the offset taken from
     * the right edge.
     */
    private static FrameLayout.LayoutParams rightBottomParams(int width, int height, int rightMargin, int bottomMargin) {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.rightMargin = rightMargin;
        params.bottomMargin = bottomMargin;
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        return params;
    }

    /**
     * Pointer id of the finger last seen inside the stick bounds, or -1 when none. It is read only
     * to tell whether an ACTION_POINTER_UP belongs to the stick finger.
     */
    private int stickPointerId = -1;
    private int secondaryPointerId = -1;

    /**
     * stickCenter, stickMin and stickMax are written by setStickBounds and stay at (0, 0) until it
     * runs; stickPoint is the touch clamped into the stick.
     */
    private final Point stickPoint = new Point();
    private final Point stickCenter = new Point();
    private final Point stickMin = new Point();
    private final Point stickMax = new Point();

    /**
     * normX and normY run from -1 to +1; angle is in degrees with down 0, right 90, up 180 and
     * left 270; magnitude is the length of (normX, normY), which can reach about 1.41 at a corner.
     */
    float normX, normY, angle, magnitude;

    // this works by reading all pointers to properly support multi-touch
    public final boolean onTouchEvent(MotionEvent event) {
        int pointerId;

        final int action = event.getAction();
        final int actionCode = action & MotionEvent.ACTION_MASK;
        // Extracts the index of the pointer the action refers to from the action's upper bits; it
        // is 0 for ACTION_DOWN, ACTION_UP and ACTION_MOVE.
        final int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        try {
            pointerId = event.getPointerId(pointerIndex);
        } catch (Error e) {
            // The fallback is 0 in every case, because (action & 8) is 0 or 8 and both shift right
            // by 8 to 0, so pointer 0 is assumed.
            pointerId = (action & 8) >> 8;
        }

        // For pointer up action
        if (actionCode == MotionEvent.ACTION_UP) {
            // The last finger left the screen, so the stick resets whichever finger held it: the
            // point returns to the centre and the neutral image shows.
            this.stickPoint.x = this.stickCenter.x;
            this.stickPoint.y = this.stickCenter.y;
            this.normX = this.normY = this.angle = 0;
            this.stickPointerId = -1;
            showStick(-1);
            // Releases the held direction keys before the state is cleared, since afterwards
            // nothing records which keys were down.
            releaseDirection(DirectionState.currentDirection);
            DirectionState.previousDirection = -1;
            DirectionState.currentDirection = -1;
            // A floating stick's views are removed so the next touch can add them again at the new
            // spot. addView on a view that still has a parent throws IllegalStateException. Its
            // bounds are emptied so that no touch drives the removed stick.
            if (this.stickEnabled) {
                if (directionCount == 4) removeFourWayViews();
                else if (directionCount == 8) removeEightWayViews();
                this.stickTouchStarted = false;
                this.stickBounds.setEmpty();
            }
            // Releases every button still held by some pointer. pressed is set to false first
            // because togglePressed acts on the current flag: false sends the release and shrinks
            // the view.
            for (int i = 0; i < this.keyLayouts.size(); i++) {
                KeyLayout key = this.keyLayouts.get(i);
                if (key.pointerId != -1) {
                    key.pressed = false;
                    key.pointerId = -1;
                    key.togglePressed();
                }
            }
            // Returns false, unlike the stick-release branch below, which falls through to return
            // true.
            return false;
        } else if ((actionCode == MotionEvent.ACTION_POINTER_UP && pointerId == this.stickPointerId)
                || actionCode == MotionEvent.ACTION_CANCEL) {

            // Either the stick finger lifted while others stay down, or the whole gesture was
            // cancelled; both reset the stick exactly as a last finger up does.
            this.stickPoint.x = this.stickCenter.x;
            this.stickPoint.y = this.stickCenter.y;
            this.normX = this.normY = this.angle = 0;
            this.stickPointerId = -1;
            showStick(-1);
            releaseDirection(DirectionState.currentDirection);
            DirectionState.previousDirection = -1;
            DirectionState.currentDirection = -1;
            if (this.stickEnabled) {
                if (directionCount == 4) removeFourWayViews();
                else if (directionCount == 8) removeEightWayViews();
                this.stickTouchStarted = false;
                this.stickBounds.setEmpty();
            }
            // A cancel ends the gesture, so the held keys are released as on the last finger up.
            if (actionCode == MotionEvent.ACTION_CANCEL) {
                for (int i = 0; i < this.keyLayouts.size(); i++) {
                    KeyLayout key = this.keyLayouts.get(i);
                    if (key.pointerId != -1) {
                        key.pressed = false;
                        key.pointerId = -1;
                        key.togglePressed();
                    }
                }
            }
        } else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
            // A finger other than the stick finger lifted: releases the first button that pointer
            // holds and stops there, since a pointer claims at most one button per down.
            for (int i = 0; i < this.keyLayouts.size(); i++) {
                KeyLayout key = this.keyLayouts.get(i);
                if (key.pointerId == pointerId) {
                    key.pressed = false;
                    key.pointerId = -1;
                    key.togglePressed();
                    return true;
                }
            }
            // The lifted finger held nothing handled here.
            return false;
        } else {
            // Record whether any pointer in this event was consumed; they feed the return value.
            boolean stickFocused = false;
            boolean keyFocused = false;
            boolean touchFocused = false;
            // Every pointer is read on every event, not only the one that moved, so ACTION_MOVE
            // updates the stick from whichever finger is inside its bounds.
            for (int i = 0; i < event.getPointerCount(); i++) {
                final int id = event.getPointerId(i);

                final int x = (int) event.getX(i);
                final int y = (int) event.getY(i);

                // Places a floating stick on the first down in the lower-left start zone;
                // stickTouchStarted keeps later downs from placing another until the stick is
                // removed.
                if (this.stickEnabled &&
                        ((actionCode == MotionEvent.ACTION_DOWN || actionCode == MotionEvent.ACTION_POINTER_DOWN) &&
                                x < screenWidth * deadZone && y > screenHeight * (1 - pressThreshold) &&
                                !this.stickTouchStarted)
                        ) {
                    this.stickTouchStarted = true;
                    if (directionCount == 4) {
                        // Centres the stick on the touch: with screenHeight 1080, stickSize 378
                        // and a touch at (200, 800), marginLeft = 11 and marginBottom = 91.
                        // setStickBounds then yields centre (11 + 189, 1080 - 189 - 91) = (200,
                        // 800).
                        final int marginLeft = x - stickSize / 2;
                        final int marginBottom = screenHeight - y - stickSize / 2;
                        container.addView(stickNone,
                                leftBottomParams(stickSize, stickSize, marginLeft, marginBottom));
                        // Hidden here, unlike in addStickViews; the bounds check below finds the
                        // touch at the centre, so showStick makes the neutral image visible in the
                        // same pass.
                        stickNone.setVisibility(View.INVISIBLE);

                        container.addView(stickRight,
                                leftBottomParams(stickSize, stickSize, marginLeft, marginBottom));
                        stickRight.setVisibility(View.INVISIBLE);

                        container.addView(stickLeft,
                                leftBottomParams(stickSize, stickSize, marginLeft, marginBottom));
                        stickLeft.setVisibility(View.INVISIBLE);

                        container.addView(stickUp,
                                leftBottomParams(stickSize, stickSize, marginLeft, marginBottom));
                        stickUp.setVisibility(View.INVISIBLE);

                        container.addView(stickDown,
                                leftBottomParams(stickSize, stickSize, marginLeft, marginBottom));
                        stickDown.setVisibility(View.INVISIBLE);

                        setStickBounds(stickSize, marginLeft, marginBottom);
                    } else if (directionCount == 8) {
                        final int marginLeft = x - stickSize / 2;
                        final int marginBottom = screenHeight - y - stickSize / 2;
                        addStickViews(marginLeft, marginBottom);
                    }
                }

                // Rect.contains includes the left and top edges but not the right and bottom. Any
                // pointer inside the bounds takes the stick, and when several are inside, the last
                // in pointer order wins.
                if (this.stickBounds.contains(x, y)) {
                    stickFocused = true;
                    this.stickPointerId = id;
                    this.stickPoint.x = x;
                    this.stickPoint.y = y;

                    // limit stick point to the bounds of the stick itself
                    if (stickPoint.x > stickMax.x)
                        stickPoint.x = stickMax.x;
                    if (stickPoint.x < stickMin.x)
                        stickPoint.x = stickMin.x;
                    if (stickPoint.y > stickMax.y)
                        stickPoint.y = stickMax.y;
                    if (stickPoint.y < stickMin.y)
                        stickPoint.y = stickMin.y;

                    // our values will be -1 to +1 in both X and Y,
                    // each side of the center scaled separately
                    if (stickPoint.x == stickCenter.x) normX = 0;
                        // if positive (right of origin)
                    else if (stickPoint.x >= stickCenter.x)
                        normX = ((float) (stickPoint.x - stickCenter.x)) / (stickMax.x - stickCenter.x);
                        // if negative (left of origin)
                    else
                        normX = ((float) (stickPoint.x - stickMin.x)) / (stickCenter.x - stickMin.x) - 1;
                    // Each half is scaled on its own, so the centre maps to 0 even when it is not
                    // midway. With bounds (32, 670)-(410, 1048) and centre (221, 859), x = 315
                    // gives 94 / 189 ≈ 0.50, and x = 127 gives (127 - 32) / 189 - 1 ≈ -0.50.
                    if (stickPoint.y == stickCenter.y) normY = 0;
                        // if positive (below origin)
                    else if (stickPoint.y >= stickCenter.y)
                        normY = ((float) (stickPoint.y - stickCenter.y)) / (stickMax.y - stickCenter.y);
                        // if negative (above origin)
                    else
                        normY = ((float) (stickPoint.y - stickMin.y)) / (stickCenter.y - stickMin.y) - 1;

                    // Float division by a zero normX yields plus or minus infinity rather than
                    // throwing, so straight up and down still work. (0, 1) gives atan(inf) = 90,
                    // so 90 - 90 = 0, down. (1, 0) gives 0 - 90, abs 90, right. (0, -1) gives -90
                    // - 90 = -180, abs 180, up. (-1, 0) gives 0 - 90 - 180 = -270, abs 270, left.
                    // (1, 1) gives 45 - 90 = -45, abs 45.
                    angle = ((float) Math.atan(normY / normX)) * 180 / piValue - 90;
                    if (normX < 0) angle -= 180;
                    angle = Math.abs(angle);
                    // When both values are 0, angle is NaN, but the magnitude of 0 stays under
                    // deadZone, so no sector test reads it.
                    magnitude = (float) Math.sqrt(normX * normX + normY * normY);
                    // Inside the dead zone the direction becomes -1, which releases any held keys
                    // below.
                    if (magnitude >= deadZone) {
                        if (directionCount == 4) {                                  // 4-way
                            // Four 90° sectors centred on the axes; an angle of exactly 45 from
                            // (1, 1) counts as RIGHT.
                            if (angle >= 315 || angle < 45) {
                                DirectionState.currentDirection = 1;                    // DOWN
                            } else if (angle >= 45 && angle < 135) {
                                DirectionState.currentDirection = 3;                    // RIGHT
                            } else if (angle >= 135 && angle < 225) {
                                DirectionState.currentDirection = 0;                    // UP
                            } else if (angle >= 225 && angle < 315) {
                                DirectionState.currentDirection = 2;                    // LEFT
                            }
                        } else if (directionCount == 8) {                           // 8-way
                            // Straight directions get 60° sectors and diagonals 30°. (1, 1) at 45
                            // falls in DOWN_RIGHT, (1, -1) at 135 in UP_RIGHT, (-1, -1) at 225 in
                            // UP_LEFT and (-1, 1) at 315 in DOWN_LEFT.
                            if (angle >= 330 || angle < 30) {
                                DirectionState.currentDirection = 1;                    // DOWN
                            } else if (angle >= 30 && angle < 60) {
                                DirectionState.currentDirection = 7;                    // DOWN_RIGHT
                            } else if (angle >= 60 && angle < 120) {
                                DirectionState.currentDirection = 3;                    // RIGHT
                            } else if (angle >= 120 && angle < 150) {
                                DirectionState.currentDirection = 5;                    // UP_RIGHT
                            } else if (angle >= 150 && angle < 210) {
                                DirectionState.currentDirection = 0;                    // UP
                            } else if (angle >= 210 && angle < 240) {
                                DirectionState.currentDirection = 4;                    // UP_LEFT
                            } else if (angle >= 240 && angle < 300) {
                                DirectionState.currentDirection = 2;                    // LEFT
                            } else if (angle >= 300 && angle < 330) {
                                DirectionState.currentDirection = 6;                    // DOWN_LEFT
                            }
                        }
                    } else
                        DirectionState.currentDirection = -1;
                    // Keys are sent only when the sector changes, so moving within one sector
                    // sends nothing. The old keys are released before the new ones are pressed,
                    // even when a diagonal and a straight direction share a key.
                    if (DirectionState.previousDirection != DirectionState.currentDirection) {
                        releaseDirection(DirectionState.previousDirection);
                        switch (DirectionState.currentDirection) {
                            case 0:
                                new KeyInjector(0, 0, KeyCodes.keyUp, 1, 0).sendDirection(sender);
                                break;
                            case 1:
                                new KeyInjector(0, 0, KeyCodes.keyDown, 1, 0).sendDirection(sender);
                                break;
                            case 2:
                                new KeyInjector(0, 0, KeyCodes.keyLeft, 1, 0).sendDirection(sender);
                                break;
                            case 3:
                                new KeyInjector(0, 0, KeyCodes.keyRight, 1, 0).sendDirection(sender);
                                break;
                            case 4:
                                new KeyInjector(0, 0, KeyCodes.keyLeft, 1, 0).sendDirection(sender);
                                new KeyInjector(0, 0, KeyCodes.keyUp, 1, 0).sendDirection(sender);
                                break;
                            case 5:
                                new KeyInjector(0, 0, KeyCodes.keyRight, 1, 0).sendDirection(sender);
                                new KeyInjector(0, 0, KeyCodes.keyUp, 1, 0).sendDirection(sender);
                                break;
                            case 6:
                                new KeyInjector(0, 0, KeyCodes.keyLeft, 1, 0).sendDirection(sender);
                                new KeyInjector(0, 0, KeyCodes.keyDown, 1, 0).sendDirection(sender);
                                break;
                            case 7:
                                new KeyInjector(0, 0, KeyCodes.keyRight, 1, 0).sendDirection(sender);
                                new KeyInjector(0, 0, KeyCodes.keyDown, 1, 0).sendDirection(sender);
                                break;
                        }
                    }
                    // Stored so the next event can tell whether the sector changed; ACTION_UP and
                    // ACTION_CANCEL reset it to -1.
                    DirectionState.previousDirection = DirectionState.currentDirection;
                    showStick(DirectionState.currentDirection);
                } else if ((actionCode == MotionEvent.ACTION_DOWN || actionCode == MotionEvent.ACTION_POINTER_DOWN)) {
                    // Only a down outside the stick reaches here; a move never presses a button.
                    if (useKeyLayouts) {
                        for (int j = 0; j < this.keyLayouts.size(); j++) {
                            KeyLayout key = this.keyLayouts.get(j);
                            // The pointerId check leaves a button already held by a finger
                            // untouched when another down arrives, since every pointer is
                            // rechecked on ACTION_POINTER_DOWN.
                            if (key.bounds.contains(x, y) && key.pointerId == -1) {
                                keyFocused = true;
                                key.pressed = true;
                                key.pointerId = id;
                                key.togglePressed();
                            }
                        }
                    } else {
                        touchFocused = true;
                        // With buttons turned off, the raw coordinates are passed on instead of a
                        // key code.
                        new KeyInjector(x, y, 0, 0, 0).send(sender);
                    }
                }
            }
            return (stickFocused || keyFocused || touchFocused);
        }
        // Reached only after the stick-release branch, so lifting the stick finger or a cancel
        // counts as handled.
        return true;
    }

    /**
     * Direction key codes as static fields shared by every instance; the static block sets the
     * DPAD codes, and the constructor may replace them.
     */
    public static final class KeyCodes {
        public static int keyLeft;
        public static int keyRight;
        public static int keyUp;
        public static int keyDown;

        static {
            keyLeft = KeyEvent.KEYCODE_DPAD_LEFT;
            keyRight = KeyEvent.KEYCODE_DPAD_RIGHT;
            keyUp = KeyEvent.KEYCODE_DPAD_UP;
            keyDown = KeyEvent.KEYCODE_DPAD_DOWN;
        }
    }

    /**
     * Static, so the last direction is shared by every instance and survives between events; -1
     * means no direction is held.
     */
    public static final class DirectionState {
        // 4 way directions
        // - 0 = UP
        // - 1 = DOWN
        // - 2 = LEFT
        // - 3 = RIGHT

        // 8 way directions to follow
        // - 4 = UP_LEFT
        // - 5 = UP_RIGHT
        // - 6 = DOWN_LEFT
        // - 7 = DOWN_RIGHT
        public static int previousDirection = -1;
        public static int currentDirection = -1;
    }

    /**
     * A plain frame whose background is the given drawable. As an inner class, each view belongs
     * to the ControlFixes instance that built it.
     */
    public class StickLayout extends FrameLayout {

        private int drawableRes = -1;
        private int direction = -1;

        public StickLayout(Context context, int drawableRes) {
            super(context);
            this.drawableRes = drawableRes;
            this.setBackgroundResource(drawableRes);
        }
    }

    /**
     * A button view that carries its key code, its touch bounds and the pointer holding it. As an
     * inner class it sends through the enclosing instance's sender.
     */
    public class KeyLayout extends FrameLayout {

        private int drawableRes = -1;
        private int keyCode = -1;
        private boolean pressed = false;
        private int pointerId = -1;
        private Rect bounds;

        public KeyLayout(Context context, int keyCode, int drawableRes) {
            super(context);
            this.bounds = new Rect();
            this.drawableRes = drawableRes;
            this.keyCode = keyCode;
            this.setBackgroundResource(drawableRes);
        }

        /**
         * Acts on the flag the caller has just set and then inverts it. When pressed is true it
         * grows the view by 4 px and sends the key with a final argument of 0; when false it
         * shrinks the view by 4 px and sends it with 1. Each press and release pair therefore
         * leaves the size unchanged.
         */
        public final void togglePressed() {
            if (pressed) {
                // The cast needs the params that initKeys attached when it added the view to the
                // FrameLayout container, so this runs only after initKeys.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                params.width += 4;
                params.height += 4;
                this.setLayoutParams(params);
                new KeyInjector(0, 0, keyCode, 1, 0).send(sender);
                pressed = false;
            } else {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                params.width -= 4;
                params.height -= 4;
                this.setLayoutParams(params);
                new KeyInjector(0, 0, keyCode, 1, 1).send(sender);
                pressed = true;
            }
        }
    }
}
