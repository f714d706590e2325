/*
 * Collects digit presses into an entry and lights one Dot per typed digit. Once the entry reaches
 * the expected length, it compares it with the stored password, or, in first-enter mode, with an
 * earlier entry, and reports the outcome to an OnPasswordInputListener. setCorrectPassword and
 * setFirstEnter change the expected length, so both rebuild the dots and drop typed digits. The
 * blur setters only pass their values to the inner BlurView.
 */
package com.obriro.smartlock.blurlockview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obriro.smartlock.R;
import com.obriro.smartlock.SharedPreference;

/**
 * Numeric keypad lock over a BlurView: a title, one Dot per digit, keys 0-9, a left button for the
 * caller and a right back space button. In first-enter mode it sets a new password typed twice.
 */
public class BlurLockView extends FrameLayout implements View.OnClickListener {

    /**
     * input is called after every key press with the current entry; correct or incorrect is called
     * after each full entry.
     */
    public interface OnPasswordInputListener {
        void correct(String inputPassword);

        void incorrect(String inputPassword);

        void input(String inputPassword);
    }

    /** Digits of a new password, also used when no password is stored. */
    private static final int NEW_PASSWORD_LENGTH = 4;

    /**
     * The order does not matter: a key's label text, not its position here, is what gets appended.
     */
    private static final int[] KEY_IDS = {R.id.blv_key_0, R.id.blv_key_1, R.id.blv_key_2,
            R.id.blv_key_3, R.id.blv_key_4, R.id.blv_key_5, R.id.blv_key_6, R.id.blv_key_7,
            R.id.blv_key_8, R.id.blv_key_9};

    private BlurView mBlurView;
    private TextView mTitle;
    private TextView mLeftButton;
    private TextView mRightButton;
    private LinearLayout mDots;

    private String mTitleText = "";
    private String mCorrectPassword = "";
    private String mInput = "";
    /** First entry of a new password while waiting for the second one. */
    private String mFirstEntry;
    private boolean mFirstEnter;
    private OnPasswordInputListener mListener;

    public BlurLockView(Context context) {
        this(context, null);
    }

    public BlurLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true adds the layout as children of this FrameLayout, so
        // findViewById below searches it.
        LayoutInflater.from(context).inflate(R.layout.blur_lock_view, this, true);

        mBlurView = findViewById(R.id.blv_blur);
        mTitle = findViewById(R.id.blv_title);
        mLeftButton = findViewById(R.id.blv_left);
        mRightButton = findViewById(R.id.blv_right);
        mDots = findViewById(R.id.blv_dots);

        // The left button gets no listener here; the caller wires it up through getLeftButton.
        mRightButton.setOnClickListener(this);
        for (int id : KEY_IDS) {
            findViewById(id).setOnClickListener(this);
        }

        // One-hand mode widens the spacer on the other side, pushing the keypad to the chosen
        // side as PatternActivity does with its pattern.
        String hand = SharedPreference.getInstance().getValue("pass_one_hand", "no");
        if (hand.equals("left") || hand.equals("right")) {
            View spacer = findViewById(hand.equals("left") ? R.id.blv_space_right : R.id.blv_space_left);
            ((LinearLayout.LayoutParams) spacer.getLayoutParams()).weight = 3;
        }

        // mTitleText is still empty at this point, so the title stays blank until setTitle is
        // called.
        reset();
    }

    public void setBlurredView(View blurredView) {
        mBlurView.setBlurredView(blurredView);
    }

    public void setBlurRadius(int radius) {
        mBlurView.setBlurRadius(radius);
    }

    public void setDownsampleFactor(int factor) {
        mBlurView.setDownsampleFactor(factor);
    }

    public void setOverlayColor(int color) {
        mBlurView.setOverlayColor(color);
    }

    public void setCorrectPassword(String correctPassword) {
        // null counts as no password, so length() falls back to four digits.
        mCorrectPassword = correctPassword == null ? "" : correctPassword;
        reset();
    }

    public void setTitle(String title) {
        // Stored so that check and reset can restore the title after the "input again" prompt.
        mTitleText = title;
        mTitle.setText(title);
    }

    public TextView getTitle() {
        return mTitle;
    }

    public void setLeftButton(String text) {
        mLeftButton.setText(text);
    }

    public TextView getLeftButton() {
        return mLeftButton;
    }

    public void setRightButton(String text) {
        mRightButton.setText(text);
    }

    public TextView getRightButton() {
        return mRightButton;
    }

    public void setTypeface(Typeface typeface) {
        mTitle.setTypeface(typeface);
        mLeftButton.setTypeface(typeface);
        mRightButton.setTypeface(typeface);
        for (int id : KEY_IDS) {
            ((TextView) findViewById(id)).setTypeface(typeface);
        }
    }

    public void setFirstEnter(boolean firstEnter) {
        mFirstEnter = firstEnter;
        reset();
    }

    public void setOnPasswordInputListener(OnPasswordInputListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Back space removes the last digit and does nothing on an empty entry; digit presses past
        // the expected length are ignored.
        if (v == mRightButton) {
            if (mInput.length() > 0) {
                mInput = mInput.substring(0, mInput.length() - 1);
            }
        } else if (mInput.length() < length()) {
            mInput += ((TextView) v).getText();
        }
        updateDots();
        if (mListener != null) {
            mListener.input(mInput);
        }
        // The last digit first reaches the listener through input with the full entry; check then
        // clears the entry.
        if (mInput.length() == length()) {
            check();
        }
    }

    private int length() {
        // For example, a stored "123456" gives 6, while an empty stored password or first-enter
        // mode gives 4.
        return mFirstEnter || mCorrectPassword.isEmpty() ? NEW_PASSWORD_LENGTH : mCorrectPassword.length();
    }

    /**
     * Handles a full entry and clears it.
     */
    private void check() {
        String entry = mInput;
        // Cleared before any listener call, so a listener that inspects or reconfigures the view
        // starts from an empty entry.
        mInput = "";
        updateDots();
        if (!mFirstEnter) {
            report(entry.equals(mCorrectPassword), entry);
        } else if (mFirstEntry == null) {
            mFirstEntry = entry;
            mTitle.setText(R.string.blv_input_again);
        } else {
            boolean same = mFirstEntry.equals(entry);
            // The pair is discarded either way, so after a mismatch the next full entry starts a
            // new first pass.
            mFirstEntry = null;
            mTitle.setText(mTitleText);
            if (same) {
                mCorrectPassword = entry;
                // Saved under the "password" key only when both entries match, even if no listener
                // is set.
                SharedPreference.getInstance().putValue("password", entry);
            }
            report(same, entry);
        }
    }

    private void report(boolean correct, String entry) {
        if (mListener == null) {
            return;
        }
        if (correct) {
            mListener.correct(entry);
        } else {
            mListener.incorrect(entry);
        }
    }

    /**
     * Drops any entry and makes one Dot per digit.
     */
    private void reset() {
        mInput = "";
        mFirstEntry = null;
        mTitle.setText(mTitleText);
        mDots.removeAllViews();
        // Converts 8 dp to pixels, for example 16 px at density 2.
        int margin = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < length(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, margin, 0);
            mDots.addView(new Dot(getContext()), params);
        }
    }

    private void updateDots() {
        for (int i = 0; i < mDots.getChildCount(); i++) {
            // Dot i is lit while i is below the entry length; with 2 digits typed, dots 0 and 1
            // are lit.
            mDots.getChildAt(i).setSelected(i < mInput.length());
        }
    }
}
