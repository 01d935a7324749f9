/*
 * Builds a modal text-entry dialog in code (heading, field, hint or error line, length note,
 * Cancel and OK) with every size multiplied by the factor from SettingsMenu.sizeFactor. In show,
 * the OK button and the keyboard's done action both run one finish routine, which checks the
 * minimum length before passing the text on. The dismiss listener handles every other way out. A
 * one-element flag shared by these lambdas makes the answer fire exactly once. The private helpers
 * build the text views, divider rules and bordered backgrounds in one palette.
 */
package io.github.lanberen.mhs2port;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Small themed text-entry dialog. The answer receives the typed text, or null
 * when the dialog is dismissed without confirming.
 */
final class TextPrompt {
    interface Answer { void done(String text); }

    private final GameActivity activity;
    /**
     * Switches only the built-in labels to Chinese; the title, hint and instructions from the
     * caller are shown as given.
     */
    private final boolean chinese;
    /**
     * Read once when the prompt is built, so a later change to the settings affects only prompts
     * built afterwards.
     */
    private final float scale;

    TextPrompt(GameActivity activity) { this(activity, false); }
    TextPrompt(GameActivity activity, boolean chinese) {
        this.activity = activity;
        this.chinese = chinese;
        scale = SettingsMenu.sizeFactor(activity);
    }

    /**
     * The title, hint and instructions must not be null, since isEmpty is called on them. A max of
     * zero or less means no length limit and no length note. A min of zero or less means there is
     * no minimum.
     */
    Dialog show(String title, String hint, String initial, String instructions,
                int min, int max, boolean secret, boolean multiLine, Answer answer) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(12), dp(16), dp(14));
        panel.setBackground(plate(0xF0201010, 2, 0));

        // An empty title falls back to a localized default heading.
        TextView heading = text(title.isEmpty() ? (chinese ? "输入" : "Type") : title, 20, Glyphs.GOLD, true);
        heading.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        panel.addView(heading);
        panel.addView(rule(0xFFB0221E, 2));
        panel.addView(rule(0xFF508E36, 1));

        final EditText input = new EditText(activity);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 * scale);
        input.setTextColor(Glyphs.CREAM);
        input.setHintTextColor(0xFFB09C84);
        input.setBackground(plate(0xFF2C1614, 1, 2));
        input.setPadding(dp(10), dp(8), dp(10), dp(8));
        int type = secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT;
        input.setInputType(multiLine ? type | InputType.TYPE_TEXT_FLAG_MULTI_LINE : type);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // The filter also applies to setText below, so an initial value longer than max is cut to
        // max characters.
        if (max > 0) input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(max) });
        if (!hint.isEmpty()) input.setHint(hint);
        input.setText(initial);
        input.setSelection(input.length());
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(-1, -2);
        inputLp.setMargins(0, dp(10), 0, dp(4));
        panel.addView(input, inputLp);

        // The instructions line doubles as the error line; finish overwrites its text and shows it
        // when the input is too short.
        TextView error = text(instructions, 14, 0xFFE07060, false);
        if (instructions.isEmpty()) error.setVisibility(View.GONE);
        panel.addView(error);
        // For example, min 3 and max 12 give "3 to 12 characters", while min 1 and max 12 give "Up
        // to 12 characters".
        if (max > 0)
            panel.addView(text(min > 1
                    ? (chinese ? min + " 至 " + max + " 个字符" : min + " to " + max + " characters")
                    : (chinese ? "最多 " + max + " 个字符" : "Up to " + max + " characters"), 13,
                    0xFFB09C84, false));

        // This is an array so the lambdas below can change it.
        final boolean[] done = { false };
        Runnable finish = () -> {
            String result = input.getText().toString();
            // For example, with min 4, "abc" has length 3, so the error appears and the dialog
            // stays open. A negative min never rejects input.
            if (result.length() < Math.max(min, 0)) {
                error.setText(chinese ? "至少需要 " + min + " 个字符。"
                        : "It needs at least " + min + " characters.");
                error.setVisibility(View.VISIBLE);
                return;
            }
            // This is set before dismiss, because dismiss fires the dismiss listener, which would
            // otherwise also report null.
            done[0] = true;
            answer.done(result);
            dialog.dismiss();
        };
        // Returning true consumes the done action; other editor actions are left to the default
        // handling.
        input.setOnEditorActionListener((v, action, event) -> { if (action == EditorInfo.IME_ACTION_DONE)
            { finish.run(); return true; } return false; });

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setPadding(0, dp(12), 0, 0);
        TextView cancel = button(chinese ? "取消" : "Cancel", false);
        // Cancelling ends in a dismissal, so the listener reports null.
        cancel.setOnClickListener(v -> dialog.cancel());
        TextView ok = button(chinese ? "确定" : "OK", true);
        ok.setOnClickListener(v -> finish.run());
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, dp(46), 1f);
        cancelLp.setMargins(dp(4), 0, dp(4), 0);
        buttons.addView(cancel, cancelLp);
        // A copy of cancelLp gives OK the same weight and margins, so the two buttons split the
        // row evenly.
        buttons.addView(ok, new LinearLayout.LayoutParams(cancelLp));
        panel.addView(buttons);

        // This catches the Cancel button, the back key and touches outside the dialog, which all
        // skip finish.
        dialog.setOnDismissListener(d -> { if (!done[0]) { done[0] = true; answer.done(null); } });
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // For example, on a screen 1080 px wide at density 2.625 and scale 1, 85% is 918 px
            // and dp(620) is 1628 px, so the width is 918 px.
            int width = Math.min(dp(620), (int) (metrics.widthPixels * 0.85f));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Pinning the dialog to the top with pan adjustment keeps the field above the
            // forced-visible keyboard.
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        dialog.show();
        // Focus is requested after show so the keyboard targets the field.
        input.requestFocus();
        return dialog;
    }

    TextView button(String label, boolean primary) {
        TextView view = text(label, 16, primary ? Glyphs.DEEP : Glyphs.CREAM, true);
        view.setGravity(Gravity.CENTER);
        view.setBackground(plate(primary ? Glyphs.GOLD : 0xFF3E2616, 1, 4));
        view.setFocusable(true);
        return view;
    }
    View rule(int color, int dp) {
        View v = new View(activity);
        v.setBackgroundColor(color);
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(dp)));
        return v;
    }
    /**
     * Stroke and radius are in dp. The border is always the bronze colour, and a stroke of 0 draws
     * no border.
     */
    GradientDrawable plate(int fill, int stroke, int radius) {
        GradientDrawable s = new GradientDrawable();
        s.setColor(fill);
        s.setStroke(dp(stroke), Glyphs.BRONZE);
        s.setCornerRadius(dp(radius));
        return s;
    }
    TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * scale);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }
    /**
     * Positive values never round down to 0 px. For example, value 1 at scale 0.2 and density 1
     * gives 0.2, which rounds to 0 and is raised to 1, so one-dp rules stay visible.
     */
    int dp(int value) {
        int r = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value * scale, activity.getResources().getDisplayMetrics()));
        return value > 0 ? Math.max(1, r) : r;
    }
}
