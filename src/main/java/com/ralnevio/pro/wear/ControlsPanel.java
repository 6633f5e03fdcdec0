/*
 * Builds a scrollable watch control panel entirely in code, with rows of pill-shaped buttons whose
 * clicks are forwarded to a Listener. A click does not restyle anything itself: highlights, labels
 * and the visibility of the bulb and EV sections change only when bindState is called with a
 * RemoteState, so the owner must call bindState again after each change for the panel to reflect
 * it. The rotary crown scrolls the panel, and a rightward horizontal swipe calls onBackToShutter.
 * All views are created in the constructor, so bindState may run any time after construction.
 */
package com.ralnevio.pro.wear;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewConfigurationCompat;

import java.util.Locale;

final class ControlsPanel extends ScrollView {

    /**
     * Each entry gets its own button, labelled by RemoteState.formatDuration; the 11 entries are
     * laid out in rows of 3, 3, 3 and 2. bindState highlights a button only on an exact match, so
     * a state duration outside this table highlights none.
     */
    private static final long[] BULB_DURATIONS_MS = {0, 500, 1_000, 2_000, 4_000, 8_000, 15_000, 30_000, 60_000, 120_000, 240_000};

    /**
     * Receives every user action; the panel keeps no selection state of its own.
     */
    interface Listener {
        void onBackToShutter();
        void onSetExposureMode(boolean isBulb, String mode);
        void onSetBulbBlend(String blend);
        void onSetBulbHandheld(boolean handheld);
        void onSetBulbDuration(long durationMs);
        void onSetTimer(int seconds);
        void onAdjustEv(double delta);
        void onToggleAfLock();
        void onToggleAutoBlackout();
        void onToggleManualBlackout();
    }

    private final Listener listener;
    private final float density;
    /**
     * Pixels to scroll per unit of the rotary AXIS_SCROLL value, taken from the system view
     * configuration.
     */
    private final float crownScrollFactor;

    private final LinearLayout container;

    // Mode segments
    private TextView modeAutoBtn;
    private TextView modeManualBtn;
    private TextView modeBulbBtn;

    // Bulb sub-section
    private final LinearLayout bulbGroup;
    private TextView blendPaintBtn;
    private TextView blendNdBtn;
    private TextView stabTripodBtn;
    private TextView stabHandheldBtn;
    /**
     * Indexed in step with BULB_DURATIONS_MS, which is how bindState matches buttons to durations.
     */
    private final TextView[] durationBtns = new TextView[BULB_DURATIONS_MS.length];

    // Timer segments
    private TextView timerOffBtn;
    private TextView timer3sBtn;
    private TextView timer10sBtn;

    // EV row
    private final LinearLayout evGroup;
    private TextView evValueText;

    // Focus lock and blackouts
    private TextView afLockBtn;
    private TextView autoBlackoutBtn;
    private TextView manualBlackoutBtn;

    /**
     * Set on ACTION_DOWN in onInterceptTouchEvent so later MOVE events can measure the swipe
     * distance.
     */
    private float swipeStartX = 0f;
    private float swipeStartY = 0f;

    ControlsPanel(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        density = context.getResources().getDisplayMetrics().density;
        crownScrollFactor = ViewConfigurationCompat.getScaledVerticalScrollFactor(ViewConfiguration.get(context), context);

        setBackgroundColor(0xFF000000);
        setVerticalScrollBarEnabled(false);
        // Rotary motion events go to the focused view, so the panel must be able to take focus for
        // the crown listener below to receive them.
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Rotary crown scrolls the panel
        setOnGenericMotionListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_SCROLL
                    && event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
                // Negated so that a positive axis value scrolls the content up. For example, a
                // value of 1.0 with a factor of 64 scrolls by -64 px.
                float delta = -event.getAxisValue(MotionEvent.AXIS_SCROLL);
                this.smoothScrollBy(0, Math.round(delta * crownScrollFactor));
                return true;
            }
            return false;
        });

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(18), dp(30), dp(18), dp(46));
        // ScrollView takes only one direct child, so every section goes into this vertical
        // container; FrameLayout params are used because ScrollView is a FrameLayout.
        addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // ── Back arrow ───────────────────────────────────────────
        TextView back = makePill("\u2190 SHUTTER", 0xFF18181B, 0xFFFFFFFF);
        back.setOnClickListener(v -> listener.onBackToShutter());
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(36));
        backParams.bottomMargin = dp(10);
        container.addView(back, backParams);

        // ── MODE ─────────────────────────────────────────────────
        addSectionTitle("MODE");
        modeAutoBtn = makeSegment("Auto", () -> listener.onSetExposureMode(false, "auto"));
        modeManualBtn = makeSegment("Manual", () -> listener.onSetExposureMode(false, "manual"));
        // Bulb sends isBulb true with mode "auto"; bindState therefore still shows the EV row in
        // bulb mode.
        modeBulbBtn = makeSegment("Bulb", () -> listener.onSetExposureMode(true, "auto"));
        addRow(modeAutoBtn, modeManualBtn, modeBulbBtn);

        // ── BULB sub-options (hidden when not bulb) ───────────────
        bulbGroup = new LinearLayout(context);
        bulbGroup.setOrientation(LinearLayout.VERTICAL);
        container.addView(bulbGroup, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addSectionTitleTo(bulbGroup, "BULB BLEND");
        blendPaintBtn = makeSegment("Light Paint", () -> listener.onSetBulbBlend("trails"));
        blendNdBtn = makeSegment("Smooth ND", () -> listener.onSetBulbBlend("average"));
        addRowTo(bulbGroup, blendPaintBtn, blendNdBtn);

        addSectionTitleTo(bulbGroup, "STABILIZATION");
        stabTripodBtn = makeSegment("Tripod", () -> listener.onSetBulbHandheld(false));
        stabHandheldBtn = makeSegment("Handheld", () -> listener.onSetBulbHandheld(true));
        addRowTo(bulbGroup, stabTripodBtn, stabHandheldBtn);

        addSectionTitleTo(bulbGroup, "BULB DURATION");
        for (int i = 0; i < BULB_DURATIONS_MS.length; i++) {
            // Copied into a local per iteration so each lambda captures its own duration.
            long dur = BULB_DURATIONS_MS[i];
            durationBtns[i] = makeSegment(RemoteState.formatDuration(dur),
                    () -> listener.onSetBulbDuration(dur));
        }
        // Lay duration buttons in rows of 3.
        for (int i = 0; i < BULB_DURATIONS_MS.length; i += 3) {
            // Caps the last row at the remainder: with 11 durations the fourth row starts at i = 9
            // and holds 2 buttons.
            int count = Math.min(3, BULB_DURATIONS_MS.length - i);
            TextView[] row = new TextView[count];
            for (int j = 0; j < count; j++) row[j] = durationBtns[i + j];
            addRowTo(bulbGroup, row);
        }

        // ── SELF-TIMER ───────────────────────────────────────────
        addSectionTitle("SELF-TIMER");
        timerOffBtn = makeSegment("Off", () -> listener.onSetTimer(0));
        timer3sBtn = makeSegment("3s", () -> listener.onSetTimer(3));
        timer10sBtn = makeSegment("10s", () -> listener.onSetTimer(10));
        addRow(timerOffBtn, timer3sBtn, timer10sBtn);

        // ── EXPOSURE EV ──────────────────────────────────────────
        evGroup = new LinearLayout(context);
        evGroup.setOrientation(LinearLayout.VERTICAL);
        container.addView(evGroup, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addSectionTitleTo(evGroup, "EXPOSURE EV");
        TextView evMinus = makeSegment("\u2212", () -> listener.onAdjustEv(-0.3));
        // The value display is a pill with no click listener; it shares the row width equally with
        // the two step buttons, and each step asks for a change of 0.3 EV.
        evValueText = makePill("+0.0 EV", 0xFF18181B, 0xFFFACC15);
        TextView evPlus = makeSegment("+", () -> listener.onAdjustEv(+0.3));
        addRowTo(evGroup, evMinus, evValueText, evPlus);

        // ── FOCUS LOCK ───────────────────────────────────────────
        addSectionTitle("FOCUS");
        afLockBtn = makePill("AF-L Center: OFF", 0xFF18181B, 0xFFFFFFFF);
        afLockBtn.setOnClickListener(v -> listener.onToggleAfLock());
        LinearLayout.LayoutParams afLockParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(36));
        afLockParams.bottomMargin = dp(8);
        container.addView(afLockBtn, afLockParams);

        // ── PHONE DISPLAY ───────────────────────────────────────
        addSectionTitle("PHONE DISPLAY");
        autoBlackoutBtn = makePill("Auto-Blackout: ON", 0xFF18181B, 0xFFFFFFFF);
        autoBlackoutBtn.setOnClickListener(v -> listener.onToggleAutoBlackout());
        LinearLayout.LayoutParams autoParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(36));
        autoParams.bottomMargin = dp(6);
        container.addView(autoBlackoutBtn, autoParams);

        manualBlackoutBtn = makePill("Blackout Now: OFF", 0xFF18181B, 0xFFFFFFFF);
        manualBlackoutBtn.setOnClickListener(v -> listener.onToggleManualBlackout());
        LinearLayout.LayoutParams manParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(36));
        container.addView(manualBlackoutBtn, manParams);
    }

    // ── Swipe-right to back ─────────────────────────────────────
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Watches touches before the scroll children get them. Once this returns true, the rest of
        // the gesture goes to this view instead of the child.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN falls through to super so ScrollView still begins tracking a
                // vertical scroll.
                swipeStartX = ev.getX();
                swipeStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - swipeStartX;
                float dy = ev.getY() - swipeStartY;
                // Only rightward moves count: dx must exceed 34 dp and be more than 1.4 times
                // |dy|. For example, dx 50 dp and dy 30 dp gives 50 > 42, which goes back; dx 50
                // and dy 40 gives 50 < 56, which keeps scrolling.
                if (dx > dp(34) && Math.abs(dx) > Math.abs(dy) * 1.4f) {
                    listener.onBackToShutter();
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    // ── State binding ────────────────────────────────────────────
    void bindState(RemoteState state, boolean autoBlackoutEnabled) {
        // Mode segments
        styleSegment(modeAutoBtn, !state.isBulbMode && !"manual".equals(state.exposureMode), 0xFFFFFFFF);
        // Exactly one mode segment lights up. Auto is the fallback for any non-bulb mode other
        // than "manual", including null, because the equals calls are made on the literal.
        styleSegment(modeManualBtn, !state.isBulbMode && "manual".equals(state.exposureMode), 0xFFFACC15);
        styleSegment(modeBulbBtn, state.isBulbMode, 0xFFFBBF24);

        // Bulb sub-section visibility
        bulbGroup.setVisibility(state.isBulbMode ? LinearLayout.VISIBLE : LinearLayout.GONE);
        // While bulb mode is off, the hidden bulb buttons are not restyled and keep their last
        // styling until bulb mode is bound again.
        if (state.isBulbMode) {
            styleSegment(blendPaintBtn, "trails".equals(state.bulbBlendMode), 0xFFFBBF24);
            styleSegment(blendNdBtn, "average".equals(state.bulbBlendMode), 0xFFFFFFFF);
            styleSegment(stabTripodBtn, !state.bulbHandheld, 0xFFFFFFFF);
            styleSegment(stabHandheldBtn, state.bulbHandheld, 0xFF34D399);
            for (int i = 0; i < BULB_DURATIONS_MS.length; i++) {
                // Compares exact milliseconds against the table.
                boolean selected = state.bulbDurationMs == BULB_DURATIONS_MS[i];
                styleSegment(durationBtns[i], selected, 0xFFFBBF24);
            }
        }

        // Timer
        styleSegment(timerOffBtn, state.timerSeconds == 0, 0xFFFFFFFF);
        // Only 0, 3 and 10 seconds have segments; any other timer value leaves all three
        // unhighlighted.
        styleSegment(timer3sBtn, state.timerSeconds == 3, 0xFFFACC15);
        styleSegment(timer10sBtn, state.timerSeconds == 10, 0xFFFACC15);

        // EV row visibility (hidden in Manual mode)
        boolean showEv = !"manual".equals(state.exposureMode);
        // Only the exact "manual" mode hides the EV row.
        evGroup.setVisibility(showEv ? LinearLayout.VISIBLE : LinearLayout.GONE);

        if (showEv) {
            // %+.1f always shows a sign with one decimal: 0.3 becomes "+0.3 EV", -0.6 becomes
            // "-0.6 EV" and 0 becomes "+0.0 EV". Locale.US keeps the decimal point a dot. The text
            // is left stale while the row is hidden.
            evValueText.setText(String.format(Locale.US, "%+.1f EV", state.ev));
        }

        // Focus Lock
        afLockBtn.setText(state.afLocked ? "AF-L Center: LOCKED" : "AF-L Center: OFF");
        // A locked state turns the pill yellow with black text; unlocked goes back to the dark
        // default with light grey text.
        stylePill(afLockBtn, state.afLocked ? 0xFFFACC15 : 0xFF18181B, state.afLocked ? 0xFF000000 : 0xFFE4E4E7);

        // Blackouts
        autoBlackoutBtn.setText(autoBlackoutEnabled ? "Auto-Blackout: ON" : "Auto-Blackout: OFF");
        stylePill(autoBlackoutBtn, autoBlackoutEnabled ? 0xFF0284C7 : 0xFF18181B, 0xFFFFFFFF);

        // The screen counts as dark if either the automatic or the manual blackout flag is set.
        // The label then offers waking instead of blacking out.
        boolean isDark = state.blackoutActive || state.manualBlackout;
        manualBlackoutBtn.setText(isDark ? "Phone Screen: DARK (Wake)" : "Blackout Now");
        stylePill(manualBlackoutBtn, isDark ? 0xFF0EA5E9 : 0xFF18181B, isDark ? 0xFF000000 : 0xFFE4E4E7);
    }

    // ── Builders ─────────────────────────────────────────────────
    private int dp(int v) {
        // Converts dp to pixels, rounding to the nearest pixel. At density 1.5, dp(18) is 27 and
        // dp(1) is 2.
        return Math.round(v * density);
    }

    private void addSectionTitle(String text) {
        addSectionTitleTo(container, text);
    }

    private void addSectionTitleTo(LinearLayout parent, String text) {
        TextView title = new TextView(getContext());
        title.setText(text);
        title.setTextColor(0xFF9CA3AF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        title.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        lp.bottomMargin = dp(4);
        parent.addView(title, lp);
    }

    private void addRow(View... views) {
        addRowTo(container, views);
    }

    private void addRowTo(LinearLayout parent, View... views) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < views.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, dp(34), 1f);
            // Width 0 with weight 1 splits the row equally among its views, with a 4 dp gap before
            // every view except the first.
            if (i > 0) lp.leftMargin = dp(4);
            row.addView(views[i], lp);
        }
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = dp(6);
        parent.addView(row, rowParams);
    }

    private TextView makeSegment(String text, Runnable action) {
        TextView btn = makePill(text, 0xFF18181B, 0xFFD4D4D8);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        // Wraps the Runnable so each segment forwards to its own listener call.
        btn.setOnClickListener(v -> action.run());
        return btn;
    }

    private TextView makePill(String text, int bg, int fg) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        tv.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        stylePill(tv, bg, fg);
        return tv;
    }

    private void styleSegment(TextView btn, boolean active, int activeColor) {
        int bg = active ? activeColor : 0xFF18181B;
        // The inactive colours match the ones makeSegment starts with, so a deselected segment
        // looks like a fresh one.
        int fg = active ? 0xFF000000 : 0xFFD4D4D8;
        stylePill(btn, bg, fg);
    }

    private void stylePill(TextView tv, int bg, int fg) {
        tv.setTextColor(fg);
        // A new drawable per call gives each view its own background, so restyling one view never
        // alters another.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bg);
        shape.setCornerRadius(dp(10));
        // The exact default dark fill gets a translucent white outline so the pill stands out on
        // the black panel. Any other fill uses its own colour for the stroke, which makes the
        // outline blend in.
        shape.setStroke(dp(1), (bg == 0xFF18181B) ? 0x33FFFFFF : bg);
        tv.setBackground(shape);
    }
}
