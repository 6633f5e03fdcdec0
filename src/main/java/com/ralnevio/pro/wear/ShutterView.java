/*
 * Draws a remote shutter screen from a RemoteState snapshot and turns taps and swipes into
 * Listener callbacks. The owner pushes data through updateState and setAmbient, which both
 * invalidate. onSizeChanged computes the button centre, radius, arc bounds and pill rectangles;
 * onDraw and onTouchEvent both read them, so drawing and hit targets agree. Each frame picks one
 * progress mode (countdown, then bulb, then long manual exposure), draws the status strip and
 * button, and adds the pills unless ambient. Paints and rects are reused across frames, so every
 * branch sets its own colours and text sizes before drawing.
 */
package com.ralnevio.pro.wear;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

/**
 * Custom-drawn shutter surface. The view owns a single responsibility:
 * render RemoteState + track taps. All drawing is done with tiny Paint objects
 * allocated once at construction — onDraw walks cached fields.
 *
 * Layout (viewport 0..1):
 *   • Top status strip at y ≈ 0.165: status dot + mode summary, sub-caption below it.
 *   • Circular shutter button centered on (0.5, 0.485), radius ≈ 0.205 of min(w,h).
 *   • Arc progress overlay for timer, bulb target or long manual exposure.
 *   • HUD pills side by side below the button: WAKE/DIM + SET (idle),
 *     PAUSE/CLEAR (bulb), CANCEL inside button (timer).
 *
 * Ambient mode: degrades to a static button outline with a short caption, no track ring.
 */
final class ShutterView extends View {

    /**
     * Callbacks fire only on ACTION_UP in onTouchEvent, and each finished gesture fires at most
     * one of them.
     */
    interface Listener {
        void onShutterTap();
        void onToggleManualBlackout();
        void onBulbPause();
        void onBulbClear();
        void onOpenControls();
    }

    /**
     * Receives every gesture result; onTouchEvent calls it directly, so it must be non-null.
     */
    private final Listener listener;
    /**
     * Display density used by dp and sp to turn layout values into pixels; with density 2.0,
     * dp(74) gives a 148 px pill width.
     */
    private final float density;

    // ---- pre-allocated paints ----
    private final Paint bgPaint = new Paint();
    /**
     * Full translucent ring behind the progress arc, drawn only outside ambient mode.
     */
    private final Paint trackRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Its colour is set again on every frame to match the active mode; round caps soften both arc
     * ends.
     */
    private final Paint progressArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerBtnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerBtnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stopSquarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint statusDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint modeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by every button branch; each branch sets size and colour before drawing, so the
     * construction-time 18sp is replaced on first draw.
     */
    private final Paint heroTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint timerSubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The three pill paints serve both pills; drawPill sets their colours on each call.
     */
    private final Paint pillFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pillStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pillTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // ---- pre-allocated rects ----
    private final RectF arcBounds = new RectF();
    /**
     * Filled in onSizeChanged and used both to draw and to hit-test the pills.
     */
    private final RectF leftPillBounds = new RectF();
    private final RectF rightPillBounds = new RectF();
    /**
     * Reused each bulb frame to hold the stop square.
     */
    private final RectF stopBounds = new RectF();

    // ---- runtime state ----
    private RemoteState state = new RemoteState();
    /**
     * Start of a manual exposure, compared against System.currentTimeMillis; zero turns manual
     * timer mode off.
     */
    private long manualStartWallMs = 0L;
    private boolean ambient = false;
    /**
     * Button geometry, zero until the first onSizeChanged.
     */
    private float btnCx, btnCy, btnRadius;
    /**
     * Where the current gesture went down; move and up events measure distance from here.
     */
    private float downX, downY;
    /**
     * Set once the finger travels more than 16dp; blocks taps for the rest of the gesture but not
     * the left swipe.
     */
    private boolean touchMovedOut = false;

    ShutterView(Context ctx, Listener listener) {
        super(ctx);
        this.listener = listener;
        Resources res = ctx.getResources();
        // Must be set before the paint setup below, because dp and sp read it.
        this.density = res.getDisplayMetrics().density;

        bgPaint.setColor(Color.BLACK);
        bgPaint.setStyle(Paint.Style.FILL);

        trackRingPaint.setStyle(Paint.Style.STROKE);
        trackRingPaint.setStrokeWidth(dp(4));
        trackRingPaint.setColor(0x28FFFFFF); // ~15% white

        progressArcPaint.setStyle(Paint.Style.STROKE);
        progressArcPaint.setStrokeWidth(dp(5));
        progressArcPaint.setStrokeCap(Paint.Cap.ROUND);

        outerBtnPaint.setStyle(Paint.Style.STROKE);
        outerBtnPaint.setStrokeWidth(dp(3.5f));

        innerBtnPaint.setStyle(Paint.Style.FILL);
        stopSquarePaint.setStyle(Paint.Style.FILL);
        statusDotPaint.setStyle(Paint.Style.FILL);

        modeTextPaint.setColor(0xFFE4E4E7);
        // Left-aligned because onDraw works out the x position itself, centring dot and text
        // together.
        modeTextPaint.setTextAlign(Paint.Align.LEFT);
        modeTextPaint.setTextSize(sp(11.5f));
        modeTextPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));

        subTextPaint.setColor(0xFFA1A1AA);
        // Centred on btnCx, so the caption sits under the button centre whatever its length.
        subTextPaint.setTextAlign(Paint.Align.CENTER);
        subTextPaint.setTextSize(sp(10.5f));
        subTextPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));

        heroTextPaint.setColor(Color.BLACK);
        heroTextPaint.setTextAlign(Paint.Align.CENTER);
        heroTextPaint.setTextSize(sp(18));
        heroTextPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));

        timerSubPaint.setColor(0xFFD4D4D8);
        timerSubPaint.setTextAlign(Paint.Align.CENTER);
        timerSubPaint.setTextSize(sp(11));
        timerSubPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));

        pillFillPaint.setStyle(Paint.Style.FILL);
        pillStrokePaint.setStyle(Paint.Style.STROKE);
        pillStrokePaint.setStrokeWidth(dp(1));
        pillTextPaint.setTextAlign(Paint.Align.CENTER);
        pillTextPaint.setTextSize(sp(11));
        pillTextPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
    }

    // ---------- Public state updates ----------

    void updateState(RemoteState s, long manualStartMs) {
        // Stores the reference; the next draw reads its fields. onDraw never invalidates itself,
        // so the timer and spinner arcs move only as often as this or another redraw is triggered.
        this.state = s;
        this.manualStartWallMs = manualStartMs;
        invalidate();
    }

    void setAmbient(boolean a) {
        // Invalidates only on a real change, so repeated calls with the same value cost no redraw.
        if (ambient != a) {
            ambient = a;
            invalidate();
        }
    }

    // ---------- Geometry ----------

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The radius follows the shorter side so the button fits; a 384x384 view gives radius 384
        // × 0.205 ≈ 78.7 px.
        float shortSide = Math.min(w, h);
        float arcInset = dp(6);
        // Inset of 6dp keeps the 5dp arc stroke, centred on the path, inside the view. The bounds
        // follow the full width and height, so a non-square view gets an oval.
        arcBounds.set(arcInset, arcInset, w - arcInset, h - arcInset);
        btnCx = w * 0.5f;
        btnCy = h * 0.485f;
        btnRadius = shortSide * 0.205f;

        float pillW = dp(74);
        float pillH = dp(31);
        // Centres the pills at 78.5% of the height; with h 384 and density 2, pillH is 62 and
        // pillY is 301.4 - 31 = 270.4.
        float pillY = h * 0.785f - pillH * 0.5f;
        float gap = dp(7);
        // Pills sit symmetric about btnCx with the gap split evenly; with w 384 and density 2 the
        // left pill spans 37..185 and the right 199..347.
        leftPillBounds.set(btnCx - gap * 0.5f - pillW, pillY, btnCx - gap * 0.5f, pillY + pillH);
        rightPillBounds.set(btnCx + gap * 0.5f, pillY, btnCx + gap * 0.5f + pillW, pillY + pillH);
    }

    // ---------- Draw ----------

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        int w = getWidth();
        int h = getHeight();
        c.drawRect(0, 0, w, h, bgPaint);

        // Wall-clock time for the manual elapsed arc and the bulb spinner phase.
        long nowMs = System.currentTimeMillis();
        long elapsed = state.effectiveElapsedMs();
        boolean bulbMode = state.bulbActive;
        boolean countdown = state.countdown > 0;
        boolean capturing = state.capturing;
        // Needs a running non-bulb capture longer than 500 ms with a known start; manualExpMs 2000
        // started 500 ms ago gives p 0.25, a 90° arc.
        boolean manualTimerMode = !bulbMode && capturing && state.manualExpMs > 500L && manualStartWallMs > 0L;

        // ---- background ring ----
        if (!ambient) {
            c.drawOval(arcBounds, trackRingPaint);
        }

        // ---- progress arc ----
        if (countdown) {
            // Remaining over total, so the arc shrinks as the count falls: 3 of 10 gives a 108°
            // sweep from 12 o'clock (-90°). The max of 1 avoids dividing by zero when timerSeconds
            // is 0.
            float progress = (float) state.countdown / Math.max(1f, state.timerSeconds);
            progressArcPaint.setColor(ambient ? 0xFFFFFFFF : 0xFFFACC15);
            c.drawArc(arcBounds, -90f, progress * 360f, false, progressArcPaint);
        } else if (bulbMode) {
            progressArcPaint.setColor(ambient ? 0xFFFFFFFF
                    : (state.bulbPaused ? 0xFFF59E0B : 0xFFEF4444));
            if (state.bulbTargetMs > 0) {
                // Clamped at 1, so the ring stays full once the target passes; 30 s of a 60 s
                // target draws 180°.
                float p = Math.min(1f, (float) elapsed / (float) state.bulbTargetMs);
                c.drawArc(arcBounds, -90f, p * 360f, false, progressArcPaint);
            } else {
                // No target: a 95° segment turns once every 2400 ms; nowMs % 2400 of 600 gives
                // phase 0.25 and a start angle of 0°.
                float phase = (nowMs % 2400L) / 2400f;
                c.drawArc(arcBounds, phase * 360f - 90f, 95f, false, progressArcPaint);
            }
        } else if (manualTimerMode) {
            // Clamped at zero in case the clock reads earlier than the start.
            long elapsedWall = Math.max(0, nowMs - manualStartWallMs);
            float p = Math.min(1f, (float) elapsedWall / (float) state.manualExpMs);
            progressArcPaint.setColor(ambient ? 0xFFFFFFFF : 0xFFFACC15);
            c.drawArc(arcBounds, -90f, p * 360f, false, progressArcPaint);
        }

        // ---- status strip ----
        String summary = state.connected ? state.getModeSummary() : "SEARCHING PHONE";
        float dotR = dp(3.5f);
        float modeTextW = modeTextPaint.measureText(summary);
        // Row width is text plus dot diameter plus a 6dp gap, centred on btnCx; 100 px of text at
        // density 2 gives 100 + 14 + 12 = 126, so rowX = btnCx - 63.
        float rowW = modeTextW + dotR * 2 + dp(6);
        float rowX = btnCx - rowW * 0.5f;
        float rowY = h * 0.165f;
        statusDotPaint.setColor(ambient ? 0xFFAAAAAA
                : (state.connected ? 0xFF22C55E : 0xFFF97316));
        // The dot centre is raised 3.5dp above the text baseline so it lines up with the letters.
        c.drawCircle(rowX + dotR, rowY - dp(3.5f), dotR, statusDotPaint);
        modeTextPaint.setColor(ambient ? 0xFFD4D4D8 : 0xFFFFFFFF);
        c.drawText(summary, rowX + dotR * 2 + dp(6), rowY, modeTextPaint);

        // ---- sub-caption under the status strip ----
        String subCaption;
        if (!state.connected) {
            subCaption = "Open RalneVio on Phone";
        } else if (bulbMode) {
            // Paused with 12 frames and blackout reads "PAUSED · 12f · DARK".
            subCaption = (state.bulbPaused ? "PAUSED · " : "") + state.bulbFrameCount + "f"
                    + (state.blackoutActive ? " · DARK" : "");
        } else {
            // Each unset part becomes empty and joinDots drops it; ISO 400, timer 0, AF locked and
            // battery -1 give "ISO 400 · AF-L".
            String iso = state.iso > 0 ? "ISO " + state.iso : "";
            String timer = state.timerSeconds > 0 ? state.timerSeconds + "s" : "";
            String af = state.afLocked ? "AF-L" : "";
            String bat = state.batteryPct >= 0 ? state.batteryPct + "%" : "";
            subCaption = joinDots(iso, timer, af, bat);
        }
        subTextPaint.setColor(ambient ? 0xFF9CA3AF
                : (state.blackoutActive ? 0xFFFBBF24 : 0xFFA1A1AA));
        c.drawText(subCaption, btnCx, rowY + dp(14), subTextPaint);

        // ---- shutter button (or countdown zone) ----
        drawShutterButton(c, nowMs, elapsed, countdown, bulbMode, capturing, manualTimerMode);
        if (ambient) {
            return;
        }

        // ---- HUD pills ----
        if (bulbMode) {
            // The same onBulbPause callback serves both labels, so the listener decides between
            // pausing and resuming.
            drawPill(c, leftPillBounds,
                    state.bulbPaused ? "RESUME" : "PAUSE",
                    state.bulbPaused ? 0xFFFBBF24 : 0xFF1F2937,
                    state.bulbPaused ? 0xFFFCD34D : 0x44FFFFFF,
                    state.bulbPaused ? 0xFF000000 : 0xFFFFFFFF);
            drawPill(c, rightPillBounds, "CLEAR",
                    0xFF27272A, 0x44FFFFFF, 0xFFFFFFFF);
        } else {
            // Either blackout flag shows WAKE; both labels send onToggleManualBlackout.
            boolean dimActive = state.blackoutActive || state.manualBlackout;
            drawPill(c, leftPillBounds,
                    dimActive ? "WAKE" : "DIM",
                    dimActive ? 0xFF0EA5E9 : 0xFF18181B,
                    dimActive ? 0xFF38BDF8 : 0x44FFFFFF,
                    dimActive ? 0xFF000000 : 0xFFE4E4E7);
            // Highlighted amber when bulb mode is selected but not running.
            drawPill(c, rightPillBounds,
                    "SET ▸",
                    state.isBulbMode ? 0x33FBBF24 : 0xFF18181B,
                    state.isBulbMode ? 0xFFFBBF24 : 0x44FFFFFF,
                    state.isBulbMode ? 0xFFFCD34D : 0xFFFFFFFF);
        }
    }

    /**
     * Branches are checked in order ambient, countdown, bulb, capturing, idle, and the first match
     * returns, so a countdown hides the bulb view.
     */
    private void drawShutterButton(Canvas c, long nowMs, long elapsed,
            boolean countdown, boolean bulbMode, boolean capturing, boolean manualTimerMode) {
        float outerR = btnRadius;

        if (ambient) {
            // Single outline ring + short caption only
            outerBtnPaint.setColor(0xFFFFFFFF);
            c.drawCircle(btnCx, btnCy, outerR, outerBtnPaint);
            heroTextPaint.setColor(0xFFFFFFFF);
            heroTextPaint.setTextSize(sp(17));
            if (countdown) {
                heroTextPaint.setTextSize(sp(24));
                c.drawText(String.valueOf(state.countdown), btnCx, btnCy + dp(8), heroTextPaint);
            } else if (bulbMode) {
                c.drawText(RemoteState.formatElapsed(elapsed), btnCx, btnCy + dp(6), heroTextPaint);
            } else {
                heroTextPaint.setTextSize(sp(13));
                c.drawText(state.isBulbMode ? "BULB READY" : "SHUTTER", btnCx, btnCy + dp(5), heroTextPaint);
            }
            return;
        }

        if (countdown) {
            outerBtnPaint.setColor(0xFFFACC15);
            innerBtnPaint.setColor(0xFFEF4444);
            c.drawCircle(btnCx, btnCy, outerR, outerBtnPaint);
            // The outer paint is a stroke, so the inner disc 7dp smaller leaves a dark gap between
            // ring and fill.
            c.drawCircle(btnCx, btnCy, outerR - dp(7), innerBtnPaint);
            heroTextPaint.setColor(0xFFFFFFFF);
            heroTextPaint.setTextSize(sp(24));
            c.drawText(String.valueOf(state.countdown), btnCx, btnCy + dp(7), heroTextPaint);
            timerSubPaint.setColor(0xFFFEE2E2);
            // Only a label; the whole button area sends onShutterTap, and the listener decides to
            // cancel.
            c.drawText("CANCEL", btnCx, btnCy + outerR * 0.56f, timerSubPaint);
            return;
        }

        if (bulbMode) {
            // RUNNING: stop-square above center, elapsed time underneath
            outerBtnPaint.setColor(0xFFEF4444);
            innerBtnPaint.setColor(0xFF18181B);
            c.drawCircle(btnCx, btnCy, outerR, outerBtnPaint);
            c.drawCircle(btnCx, btnCy, outerR - dp(6), innerBtnPaint);
            // Half the side: a 21dp rounded square centred 10dp above the button centre, leaving
            // room for the time below.
            float sq = dp(10.5f);
            float by = btnCy - dp(10);
            stopSquarePaint.setColor(0xFFEF4444);
            stopBounds.set(btnCx - sq, by - sq, btnCx + sq, by + sq);
            c.drawRoundRect(stopBounds, dp(4), dp(4), stopSquarePaint);
            heroTextPaint.setColor(0xFFFFFFFF);
            heroTextPaint.setTextSize(sp(15.5f));
            c.drawText(RemoteState.formatElapsed(elapsed), btnCx, btnCy + dp(18), heroTextPaint);
            return;
        }

        if (capturing) {
            // Capturing: live elapsed for long manual exposures, otherwise BUSY
            outerBtnPaint.setColor(0xFFFACC15);
            innerBtnPaint.setColor(0xFF27272A);
            c.drawCircle(btnCx, btnCy, outerR, outerBtnPaint);
            c.drawCircle(btnCx, btnCy, outerR - dp(6), innerBtnPaint);
            heroTextPaint.setColor(0xFFFACC15);
            heroTextPaint.setTextSize(sp(13.5f));
            if (manualTimerMode) {
                // Same elapsed value that drives the manual progress arc.
                long eMs = Math.max(0L, nowMs - manualStartWallMs);
                c.drawText(RemoteState.formatElapsed(eMs), btnCx, btnCy + dp(5), heroTextPaint);
            } else {
                c.drawText("BUSY", btnCx, btnCy + dp(5), heroTextPaint);
            }
            return;
        }

        // IDLE: big circle + primary caption
        int outerCol = !state.connected ? 0xFF52525B
                : state.isBulbMode ? 0xFFFBBF24
                : 0xFFE4E4E7;
        int innerCol = !state.connected ? 0xFF27272A
                : state.isBulbMode ? 0xFFF59E0B
                : 0xFFFFFFFF;
        outerBtnPaint.setColor(outerCol);
        innerBtnPaint.setColor(innerCol);
        c.drawCircle(btnCx, btnCy, outerR, outerBtnPaint);
        c.drawCircle(btnCx, btnCy, outerR - dp(6), innerBtnPaint);

        heroTextPaint.setColor(state.connected ? 0xFF000000 : 0xFF71717A);
        heroTextPaint.setTextSize(sp(state.isBulbMode ? 14f : 12.5f));
        String cap;
        if (state.isBulbMode) {
            // Idle bulb shows the set duration; otherwise the timer seconds, or SHOOT when no
            // timer is set.
            cap = RemoteState.formatDuration(state.bulbDurationMs);
        } else {
            cap = state.timerSeconds > 0 ? state.timerSeconds + "s" : "SHOOT";
        }
        c.drawText(cap, btnCx, btnCy + dp(5), heroTextPaint);
    }

    private void drawPill(Canvas c, RectF r, String label, int fill, int stroke, int text) {
        // Half the height as corner radius gives fully round ends.
        float radius = r.height() * 0.5f;
        pillFillPaint.setColor(fill);
        pillStrokePaint.setColor(stroke);
        // Fill first so the outline stays visible on top.
        c.drawRoundRect(r, radius, radius, pillFillPaint);
        c.drawRoundRect(r, radius, radius, pillStrokePaint);
        pillTextPaint.setColor(text);
        // Baseline 4dp below the centre roughly centres 11sp capitals vertically.
        float ty = r.centerY() + dp(4);
        c.drawText(label, r.centerX(), ty, pillTextPaint);
    }

    /**
     * Returns "READY" when all four parts are empty.
     */
    private static String joinDots(String a, String b, String c, String d) {
        StringBuilder sb = new StringBuilder();
        appendPart(sb, a); appendPart(sb, b); appendPart(sb, c); appendPart(sb, d);
        return sb.length() == 0 ? "READY" : sb.toString();
    }

    private static void appendPart(StringBuilder sb, String part) {
        // Null and empty parts are skipped, so the separator appears only between real parts.
        if (part == null || part.isEmpty()) return;
        if (sb.length() > 0) sb.append(" · ");
        sb.append(part);
    }

    // ---------- Touch ----------

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Down and move are consumed so the up event arrives here; every decision is made on up.
        int action = ev.getActionMasked();
        float x = ev.getX();
        float y = ev.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            downX = x; downY = y; touchMovedOut = false;
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // Once past 16dp the flag stays set until the next down, even if the finger comes
            // back.
            if (Math.hypot(x - downX, y - downY) > dp(16)) {
                touchMovedOut = true;
            }
            return true;
        }

        if (action == MotionEvent.ACTION_UP) {
            float dx = x - downX;
            float dy = y - downY;
            // Swipe-left anywhere with strong horizontal bias = open controls
            if (dx < -dp(36) && Math.abs(dx) > Math.abs(dy) * 1.35f) {
                listener.onOpenControls();
                return true;
            }
            // Moved beyond the slop without a valid swipe: consumed with no callback.
            if (touchMovedOut) return true;

            // Left pill: DIM/WAKE or PAUSE/RESUME
            if (!state.bulbActive && hitRect(leftPillBounds, x, y, dp(6))) {
                listener.onToggleManualBlackout();
                return true;
            }
            if (state.bulbActive && hitRect(leftPillBounds, x, y, dp(6))) {
                listener.onBulbPause();
                return true;
            }
            // Right pill: SET or CLEAR
            if (!state.bulbActive && hitRect(rightPillBounds, x, y, dp(6))) {
                listener.onOpenControls();
                return true;
            }
            if (state.bulbActive && hitRect(rightPillBounds, x, y, dp(6))) {
                listener.onBulbClear();
                return true;
            }
            // Shutter button center
            if (Math.hypot(x - btnCx, y - btnCy) <= btnRadius + dp(14)) {
                listener.onShutterTap();
                return true;
            }
            // Up events that hit nothing are still consumed.
            return true;
        }
        // Other actions, such as cancel, fall through to View.
        return super.onTouchEvent(ev);
    }

    /**
     * Inclusive edges, with the rectangle grown by pad on every side.
     */
    private static boolean hitRect(RectF r, float x, float y, float pad) {
        return x >= r.left - pad && x <= r.right + pad
                && y >= r.top - pad && y <= r.bottom + pad;
    }

    // ---------- DP/SP helpers ----------

    private float dp(float v) { return v * density; }
    /**
     * Text sizes use the same density factor as dp.
     */
    private float sp(float v) { return v * density; }
}
