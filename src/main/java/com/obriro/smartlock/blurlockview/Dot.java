/*
 * Draws one dot that fades between a selected child view and an unselected child view over 300 ms.
 * The constructor inflates dot_view into this layout, finds both children and calls clear to show
 * the unselected look. setSelected starts two opposite alpha animations only when the state really
 * changes. clear cancels any running fades and snaps back to the unselected look.
 */
package com.obriro.smartlock.blurlockview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.obriro.smartlock.R;

public class Dot extends FrameLayout {

    /**
     * Kept in this field rather than read from the view, so that setSelected can tell whether a
     * call changes anything.
     */
    private boolean isSelected;

    private View selected;
    private View unselected;

    private ObjectAnimator selectedAnimator;
    private ObjectAnimator unselectedAnimator;

    public Dot(Context context) {
        this(context, null);
    }

    public Dot(Context context, AttributeSet attrs) {
        super(context, attrs);

        isSelected = false;

        LayoutInflater.from(context).inflate(R.layout.dot_view, this, true);

        selected = findViewById(R.id.selected);
        unselected = findViewById(R.id.unselected);

        clear();
    }

    @Override
    public void setSelected(boolean isSelected) {
        // XOR is true only when the new value differs from the current one, so a repeated call
        // with the same value does nothing and no fade restarts.
        if (this.isSelected ^ isSelected) {
            this.isSelected = isSelected;
            if (isSelected) {
                // The alphas are set to the fade's start values first, so the new fade starts from
                // a known state even if an earlier one was cut off midway.
                selected.setAlpha(0);
                unselected.setAlpha(1);

                // Both old animators are cancelled so they cannot keep writing alpha to the same
                // views alongside the new pair.
                if ( selectedAnimator != null) {
                    selectedAnimator.cancel();
                }
                if (unselectedAnimator != null) {
                    unselectedAnimator.cancel();
                }

                selectedAnimator = ObjectAnimator.ofFloat(selected, "alpha", 0, 1);
                selectedAnimator.setDuration(300);
                selectedAnimator.start();
                unselectedAnimator = ObjectAnimator.ofFloat(unselected, "alpha", 1, 0);
                unselectedAnimator.setDuration(300);
                unselectedAnimator.start();
            } else {
                selected.setAlpha(1);
                unselected.setAlpha(0);

                if ( selectedAnimator != null) {
                    selectedAnimator.cancel();
                }
                if (unselectedAnimator != null) {
                    unselectedAnimator.cancel();
                }

                selectedAnimator = ObjectAnimator.ofFloat(selected, "alpha", 1, 0);
                selectedAnimator.setDuration(300);
                selectedAnimator.start();
                unselectedAnimator = ObjectAnimator.ofFloat(unselected, "alpha", 0, 1);
                unselectedAnimator.setDuration(300);
                unselectedAnimator.start();
            }
        }
    }

    public void clear() {
        // Fades still running from the last change would otherwise overwrite these values.
        if (selectedAnimator != null) {
            selectedAnimator.cancel();
        }
        if (unselectedAnimator != null) {
            unselectedAnimator.cancel();
        }
        selected.setAlpha(0);
        unselected.setAlpha(1);
    }
}
