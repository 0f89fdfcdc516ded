/*
 * Shows a floating overlay control over other apps while a recording runs: a round bubble that,
 * when tapped, is swapped for a panel of three pills whose presses are forwarded as action strings
 * to the registered Sink. All state is static, and every public setter posts its change to the
 * main looper and then calls apply(), which hides both windows unless shouldShow() holds and
 * otherwise makes sure the bubble exists. Opening the panel first asks ScreenRecordService to
 * pause and marks the panel window FLAG_SECURE. Closing it, by a press or the BUTTONS_MS timeout,
 * restores the bubble and schedules a delayed resume. The bubble's side and height are kept in
 * onRight and yFraction and shared by both windows.
 */
package games.dripfeed.app.screenrec;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import games.dripfeed.app.R;

/** The native recording pill: a draggable Drip Feed gradient bubble with a logo that opens I WON, I LOST and END RECORDING while the player is using any app. */
final class FloatingControls {
    private static final String TAG = "DfFloatingControls";
    /**
     * Time the panel stays open before collapse closes it; 10000 ms is ten seconds.
     */
    static final long BUTTONS_MS = 10000;
    /**
     * Delay before resuming the recording after a press that reached a listening sink, so the page
     * can act on it first.
     */
    static final long PRESS_GRACE_MS = 5000;
    /**
     * Delay before resuming after the panel closes without a delivered press: a timeout, a hide,
     * or a panel window that could not be added.
     */
    static final long RESUME_AFTER_HIDE_MS = 350;
    private static final int WON_GREEN = 0xFF22C55E;
    private static final int LOST_RED = 0xFFEF4444;
    /**
     * Colours for the gradient on the bubble ring and the end pill, paired with the offsets in
     * BRAND_STOPS; both arrays must keep the same length.
     */
    private static final int[] BRAND = {0xFFFC3DAC, 0xFFD21F6E, 0xFFFF0A3C, 0xFFFF5A2C,
        0xFFFF8F1E, 0xFFECAB2F, 0xFF86C39A};
    private static final float[] BRAND_STOPS = {0f, 0.15f, 0.32f, 0.50f, 0.66f, 0.82f, 1f};
    static final String EVENT = "nativeControl";
    static final String ACTION_WON = "won";
    static final String ACTION_LOST = "lost";
    static final String ACTION_END = "end";

    /**
     * Receiver for pill presses. emit is called only when listening() returns true, and
     * listening() also decides whether the bubble may show at all.
     */
    interface Sink {
        boolean listening();
        void emit(String action);
    }

    /**
     * The public setters post to this handler, so the static state is changed on the main thread,
     * where the view callbacks also run.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Window context created once by the first attach and reused by later attaches; dp() and the
     * view builders need it.
     */
    private static Context ctx;
    private static WindowManager wm;
    private static Sink sink;
    /**
     * Opening the panel removes the bubble and closing it re-adds the bubble, so normally at most
     * one of these is non-null.
     */
    private static View bubble;
    private static View panel;

    /**
     * Inputs to shouldShow(); paused is true only while ScreenRecordService reported a successful
     * pause for the panel.
     */
    private static boolean recording;
    private static boolean paused;
    private static boolean userAllowed;
    private static boolean appVisible = true;
    /**
     * Bubble position: the screen edge, and the top offset as a fraction of the free vertical
     * span, so the spot survives rotation and size changes.
     */
    private static boolean onRight = true;
    private static float yFraction = 0.25f;

    private FloatingControls() {
    }

    /**
     * Each call replaces the current sink. The window context and manager are created only on the
     * first call, from the application context.
     */
    static void attach(final Context context, final Sink pluginSink) {
        final Context app = context.getApplicationContext();
        main.post(() -> {
            if (ctx == null) {
                ctx = windowContext(app);
                wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            }
            sink = pluginSink;
            apply();
        });
    }

    /**
     * Only the sink that is still current is cleared, so a late detach from an older plugin cannot
     * drop a newer one.
     */
    static void detach(final Sink pluginSink) {
        main.post(() -> {
            if (sink == pluginSink) {
                sink = null;
            }
            apply();
        });
    }

    /** Recording officially started (true) or stopped (false); any paused state is cleared. */
    static void setRecording(final boolean value) {
        // Clearing paused and the pending resume means a stop or restart never later calls
        // resumeAfterControls for the old pause.
        main.post(() -> {
            recording = value;
            paused = false;
            main.removeCallbacks(resume);
            apply();
        });
    }

    /**
     * User-level opt-in; shouldShow() requires it.
     */
    static void setUserAllowed(final boolean value) {
        main.post(() -> {
            userAllowed = value;
            apply();
        });
    }

    /**
     * True while the app's own UI is in front; the overlay shows only when it is false.
     */
    static void setAppVisible(final boolean value) {
        main.post(() -> {
            appVisible = value;
            apply();
        });
    }

    /**
     * Whether the OS app-op lets us draw our own buttons over other apps; falls back to
     * Settings.canDrawOverlays when the app-op cannot be read.
     */
    static boolean overlayAllowed(final Context context) {
        try {
            final AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (ops != null) {
                return opMode(ops, context) == AppOpsManager.MODE_ALLOWED;
            }
        } catch (Exception ignored) {
        }
        // Reached when the app-op service is missing or the check threw.
        return Settings.canDrawOverlays(context);
    }

    private static int opMode(final AppOpsManager ops, final Context context) {
        final int uid = context.getApplicationInfo().uid;
        final String pkg = context.getPackageName();
        // From API 29 the unsafe variant is used; both calls return the mode instead of throwing
        // on a denied op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, pkg);
        }
        return ops.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, pkg);
    }

    /** Whether the manifest requests the overlay permission. */
    static boolean overlayDeclared(final Context context) {
        // Any failure, such as a package lookup error, is reported as not declared.
        try {
            final String[] declared = packagePermissions(context);
            if (declared == null) {
                return false;
            }
            for (final String permission : declared) {
                if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private static String[] packagePermissions(final Context context) throws Exception {
        final PackageManager pm = context.getPackageManager();
        final String pkg = context.getPackageName();
        // The flags-object overload exists from API 33; older versions use the int-flag form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS))
                .requestedPermissions;
        }
        return pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions;
    }

    /**
     * Every condition must hold: an active recording, the app in the background, an attached
     * listening sink, user consent and the overlay permission. It is rechecked on each apply(), so
     * a revoked permission hides the windows on the next state change.
     */
    private static boolean shouldShow() {
        return recording
            && !appVisible
            && ctx != null
            && sink != null
            && sink.listening()
            && userAllowed
            && Settings.canDrawOverlays(ctx);
    }

    /**
     * Repeated calls never stack windows: when showing is allowed, the bubble is added only if
     * neither window exists, and when it is not, both windows are torn down.
     */
    private static void apply() {
        if (!shouldShow()) {
            hideAll();
            return;
        }
        if (bubble == null && panel == null) {
            showLogo();
        }
    }

    /**
     * The resume is scheduled only if the panel was up, because only opening the panel pauses the
     * recording.
     */
    private static void hideAll() {
        main.removeCallbacks(collapse);
        final boolean hadPanel = panel != null;
        removeWindow(panel);
        panel = null;
        removeWindow(bubble);
        bubble = null;
        if (hadPanel) {
            scheduleResume(RESUME_AFTER_HIDE_MS);
        }
    }

    /**
     * The size is fixed at 56 dp, the size placeBubble assumes. If the system refuses the window,
     * bubble stays null and the next apply() tries again.
     */
    private static void showLogo() {
        if (bubble != null) {
            return;
        }
        final View view = buildBubble();
        final WindowManager.LayoutParams lp = params(false);
        lp.width = dp(56);
        lp.height = dp(56);
        placeBubble(lp, screen());
        if (addWindow(view, lp)) {
            bubble = view;
            Log.i(TAG, "logo shown");
        }
    }

    /**
     * Runs on a bubble tap. It rechecks shouldShow() because the state may have changed since the
     * bubble was added.
     */
    private static void openButtons() {
        if (panel != null || bubble == null) {
            return;
        }
        if (!shouldShow()) {
            apply();
            return;
        }
        // Cancel a resume still pending from an earlier close, so it cannot unpause while this
        // panel is open.
        main.removeCallbacks(resume);
        if (!paused) {
            // Freeze the encoder first, so the moments behind the buttons never enter the file.
            paused = ScreenRecordService.pauseForControls();
        }
        if (!paused) {
            // The player can still tap every pill below; the cost is footage behind the buttons.
            Log.w(TAG, "recording did not pause; the buttons record as a black box");
        }
        final View view = buildPanel();
        final WindowManager.LayoutParams lp = params(true);
        // The height is measured at the fixed 212 dp width before the add, because placePanel
        // needs it to keep the panel on screen.
        lp.width = dp(212);
        view.measure(View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        placePanel(lp, view.getMeasuredHeight(), screen());
        // If the panel cannot be added, the bubble stays and any pause just taken is undone after
        // the short delay.
        if (!addWindow(view, lp)) {
            scheduleResume(RESUME_AFTER_HIDE_MS);
            return;
        }
        // The panel is added before the bubble is removed, so there is no moment with neither
        // control on screen.
        panel = view;
        removeWindow(bubble);
        bubble = null;
        main.postDelayed(collapse, BUTTONS_MS);
        Log.i(TAG, "buttons shown, recording paused=" + paused);
    }

    /**
     * Removing collapse first keeps a stale timeout from closing a later panel. The bubble comes
     * back only if showing is still allowed; the resume is scheduled either way and runs only if
     * paused.
     */
    private static void closeButtons(final long resumeDelayMs) {
        main.removeCallbacks(collapse);
        if (panel == null) {
            return;
        }
        removeWindow(panel);
        panel = null;
        if (shouldShow()) {
            showLogo();
        }
        scheduleResume(resumeDelayMs);
    }

    /**
     * Taps that arrive after the panel has closed are ignored. A press delivered to the sink
     * resumes the recording after 5000 ms; with no listening page it resumes after 350 ms.
     */
    private static void press(final String action) {
        if (panel == null) {
            return;
        }
        final boolean sent = sink != null && sink.listening();
        if (sent) {
            sink.emit(action);
        }
        Log.i(TAG, "pressed " + action + (sent ? "" : " (no page listening)"));
        // Keep the recording frozen until the page has had its chance to act on the press.
        closeButtons(sent ? PRESS_GRACE_MS : RESUME_AFTER_HIDE_MS);
    }

    /**
     * Auto-collapse after BUTTONS_MS; posted when the panel opens and removed on every close.
     */
    private static final Runnable collapse = () -> closeButtons(RESUME_AFTER_HIDE_MS);

    /**
     * At most one resume is pending, because any earlier one is removed before reposting.
     */
    private static void scheduleResume(final long delayMs) {
        main.removeCallbacks(resume);
        if (paused) {
            main.postDelayed(resume, delayMs);
        }
    }

    /**
     * Rechecked when it runs: if a new panel opened in the meantime, the recording stays paused.
     */
    private static final Runnable resume = () -> {
        if (paused && panel == null) {
            paused = false;
            ScreenRecordService.resumeAfterControls();
            Log.i(TAG, "recording resumed");
        }
    };

    /**
     * Overlay windows never take focus, so key input stays with the app underneath; only the panel
     * passes secure as true.
     */
    private static WindowManager.LayoutParams params(final boolean secure) {
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        if (secure) {
            // The button panel is secure, so it shows as a black box in the recording.
            flags |= WindowManager.LayoutParams.FLAG_SECURE;
        }
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSLUCENT);
        // Top-left gravity makes lp.x and lp.y offsets from the screen's top-left corner, which
        // placeBubble, placePanel and the drag code rely on.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.setTitle("Drip Feed match controls");
        return lp;
    }

    /**
     * Returns false instead of throwing when the system rejects the overlay, for example without
     * the permission.
     */
    private static boolean addWindow(final View view, final WindowManager.LayoutParams lp) {
        try {
            wm.addView(view, lp);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "overlay refused: " + e.getMessage());
            return false;
        }
    }

    private static void removeWindow(final View view) {
        if (view != null) {
            try {
                // Immediate removal takes the window off before the next add in the same task.
                wm.removeViewImmediate(view);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Failures, such as a view no longer attached, are ignored.
     */
    private static void update(final View view) {
        if (view != null) {
            try {
                wm.updateViewLayout(view, view.getLayoutParams());
            } catch (Exception ignored) {
            }
        }
    }

    /** Re-place both windows for a new screen size or orientation. */
    private static void relayout() {
        final Rect screen = screen();
        if (bubble != null && bubble.getLayoutParams() instanceof WindowManager.LayoutParams) {
            placeBubble((WindowManager.LayoutParams) bubble.getLayoutParams(), screen);
            update(bubble);
        }
        if (panel != null && panel.getLayoutParams() instanceof WindowManager.LayoutParams) {
            // The panel is placed with its current laid-out height instead of being measured
            // again.
            placePanel((WindowManager.LayoutParams) panel.getLayoutParams(), panel.getHeight(), screen);
            update(panel);
        }
    }

    /**
     * Example: on a 1080x2400 px screen at density 3, size is 168 and margin 24. On the right, x =
     * 1080 - 168 - 24 = 888, and a yFraction of 0.25 gives y = round(0.25 * 2232) = 558, inside
     * the clamp range 24..2208.
     */
    private static void placeBubble(final WindowManager.LayoutParams lp, final Rect screen) {
        final int size = dp(56);
        final int margin = dp(8);
        lp.x = onRight ? screen.width() - size - margin : margin;
        lp.y = clamp(Math.round(yFraction * (screen.height() - size)), margin, screen.height() - size - margin);
    }

    /**
     * Reads lp.width, so the width must be set before the call. The lower clamp limit uses the
     * panel height, so a tall panel near the bottom is pushed up to stay fully visible.
     */
    private static void placePanel(final WindowManager.LayoutParams lp, final int height, final Rect screen) {
        final int margin = dp(8);
        lp.x = onRight ? screen.width() - lp.width - margin : margin;
        // Aligned with the bubble the panel replaced.
        lp.y = clamp(Math.round(yFraction * (screen.height() - dp(56))), margin, screen.height() - height - margin);
    }

    /**
     * From API 30 this uses the current window-metrics bounds; earlier versions use the real
     * display size.
     */
    private static Rect screen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return wm.getCurrentWindowMetrics().getBounds();
        }
        final Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);
        return new Rect(0, 0, point.x, point.y);
    }

    /**
     * From API 30 overlays are added through a window context of type TYPE_APPLICATION_OVERLAY on
     * the default display. On failure or on older versions, the plain context passed in is used.
     */
    private static Context windowContext(final Context base) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                final DisplayManager dm = base.getSystemService(DisplayManager.class);
                final Display display = dm == null ? null : dm.getDisplay(Display.DEFAULT_DISPLAY);
                if (display != null) {
                    return base.createDisplayContext(display)
                        .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
                }
            } catch (Exception ignored) {
            }
        }
        return base;
    }

    /**
     * A black core is layered over the gradient ring and inset 2 dp, so the gradient shows only as
     * a thin border.
     */
    private static View buildBubble() {
        final Root root = new Root(ctx);
        final GradientDrawable ring = gradient();
        ring.setShape(GradientDrawable.OVAL);
        final GradientDrawable core = new GradientDrawable();
        core.setShape(GradientDrawable.OVAL);
        core.setColor(0xFF000000);
        final LayerDrawable background = new LayerDrawable(new Drawable[]{ring, core});
        final int inset = dp(2);
        background.setLayerInset(1, inset, inset, inset, inset);
        root.setBackground(background);

        final ImageView logo = new ImageView(ctx);
        logo.setImageResource(R.drawable.df_bubble_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final int pad = dp(6);
        logo.setPadding(pad, pad, pad, pad);
        root.addView(logo, new FrameLayout.LayoutParams(dp(56), dp(56)));

        root.setContentDescription("Match controls");
        // DragOrTap calls performClick for a tap, which runs this listener; a drag never reaches
        // it.
        root.setOnClickListener(v -> openButtons());
        root.setOnTouchListener(new DragOrTap());
        return root;
    }

    /**
     * The pills run won, lost, end from top to bottom; only the first has no top margin.
     */
    private static View buildPanel() {
        final Root root = new Root(ctx);
        final LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        final int m = dp(8);
        column.setPadding(m, m, m, m);
        final GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(0xF2000000);
        panelBg.setCornerRadius(dp(18));
        panelBg.setStroke(dp(1), 0x59F5E4C7);
        column.setBackground(panelBg);

        column.addView(pill("I WON", ACTION_WON, solid(WON_GREEN), 0xFF000000), pillParams(false));
        column.addView(pill("I LOST", ACTION_LOST, solid(LOST_RED), 0xFFFFFFFF), pillParams(true));
        final GradientDrawable endBg = gradient();
        endBg.setCornerRadius(dp(24));
        column.addView(pill("END RECORDING", ACTION_END, endBg, 0xFF000000), pillParams(true));

        root.addView(column, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private static TextView pill(final String label, final String action,
                                 final Drawable background, final int textColor) {
        final TextView button = new TextView(ctx);
        button.setText(label);
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setLetterSpacing(0.06f);
        button.setGravity(Gravity.CENTER);
        button.setBackground(background);
        button.setClickable(true);
        // Each pill captures its own action string and hands it to press().
        button.setOnClickListener(v -> press(action));
        return button;
    }

    private static LinearLayout.LayoutParams pillParams(final boolean below) {
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        if (below) {
            lp.topMargin = dp(8);
        }
        return lp;
    }

    private static GradientDrawable solid(final int color) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(24));
        return drawable;
    }

    /**
     * Without stops, the colours are spaced evenly across the width.
     */
    private static GradientDrawable gradient() {
        final GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, BRAND);
        // Stops are API 29; older systems keep the plain left-right brand gradient.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable.setColors(BRAND, BRAND_STOPS);
        }
        return drawable;
    }

    /**
     * Converts dp to rounded pixels through ctx, so it must not run before attach has set ctx.
     */
    private static int dp(final float value) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, ctx.getResources().getDisplayMetrics()));
    }

    /**
     * If low exceeds high, as on a screen shorter than the window plus its margins, low wins.
     */
    private static int clamp(final int value, final int low, final int high) {
        return Math.max(low, Math.min(high, value));
    }

    /** Re-places the overlay windows when the configuration changes. */
    private static final class Root extends FrameLayout {
        Root(final Context c) {
            super(c);
        }

        @Override
        protected void onConfigurationChanged(final Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Posted, so relayout runs on the main thread after this callback returns.
            main.post(FloatingControls::relayout);
        }
    }

    /** Taps open the panel, drags move the bubble; one gesture never does both. */
    private static final class DragOrTap implements View.OnTouchListener {
        /**
         * Raw screen coordinates at touch down and the window position at that time; each move is
         * applied as an offset from these.
         */
        private float downX;
        private float downY;
        private int startX;
        private int startY;
        private boolean dragging;

        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            if (!(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                // Not laid out as an overlay window.
                return false;
            }
            final WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = lp.x;
                    startY = lp.y;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    final float dx = event.getRawX() - downX;
                    final float dy = event.getRawY() - downY;
                    // A drag begins only once the finger moves past the system touch slop; smaller
                    // jitter still counts as a tap on release.
                    if (!dragging && Math.hypot(dx, dy) > ViewConfiguration.get(ctx).getScaledTouchSlop()) {
                        dragging = true;
                    }
                    if (dragging) {
                        lp.x = startX + Math.round(dx);
                        lp.y = startY + Math.round(dy);
                        update(view);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        settle(lp);
                    } else {
                        view.performClick();
                    }
                    return true;
                // A cancelled gesture still snaps into place if it had begun dragging, but never
                // clicks.
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        settle(lp);
                    }
                    return true;
                default:
                    return false;
            }
        }

        /** Snap to the nearest edge, keeping the height where it was dropped. */
        private void settle(final WindowManager.LayoutParams lp) {
            final Rect screen = screen();
            final int size = dp(56);
            // The side is chosen by the bubble's centre. For example, on a 1080 px wide screen, a
            // 168 px bubble dropped at x = 300 has its centre at 384, which is left of 540, so it
            // snaps left.
            onRight = lp.x + size / 2 > screen.width() / 2;
            // The span is at least 1, so the division never divides by zero. y is stored as a 0..1
            // fraction so relayout can restore it.
            final float span = Math.max(1, screen.height() - size);
            yFraction = Math.max(0f, Math.min(1f, lp.y / span));
            relayout();
        }
    }
}
