/*
 * Inflates a custom toast view and tints both its background and its icon with the colour for the
 * given type. It sets the icon text from the string array entry at the same index, then shows the
 * toast and returns it.
 */
package com.obriro.smartlock.customtoast;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obriro.smartlock.R;

/**
 * Toast with a round type icon beside the message; each type has its own colour and sign.
 */
public class TastyToast {
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;

    public static final int SUCCESS = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;
    public static final int INFO = 4;
    public static final int DEFAULT = 5;
    public static final int CONFUSING = 6;

    private static final int[] COLORS = {R.color.tasty_success, R.color.tasty_warning,
            R.color.tasty_error, R.color.tasty_info, R.color.tasty_default, R.color.tasty_confusing};

    /**
     * Builds and shows the toast; an unknown type looks like DEFAULT.
     */
    public static Toast makeText(Context context, String msg, int length, int type) {
        // Types 1-6 map to indexes 0-5 of COLORS and of the icon array; for example, ERROR (3)
        // gives index 2, and any value outside 1-6 uses index 4.
        int index = (type >= SUCCESS && type <= CONFUSING ? type : DEFAULT) - 1;
        int color = context.getResources().getColor(COLORS[index]);

        View view = LayoutInflater.from(context).inflate(R.layout.tasty_toast, null);
        ((GradientDrawable) view.getBackground().mutate()).setColor(color);
        TextView icon = view.findViewById(R.id.tasty_icon);
        icon.setText(context.getResources().getStringArray(R.array.tasty_icons)[index]);
        icon.setTextColor(color);
        TextView message = view.findViewById(R.id.tasty_message);
        message.setText(msg);

        Toast toast = new Toast(context);
        // Any length other than LENGTH_LONG gives a short toast.
        toast.setDuration(length == LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
        return toast;
    }
}
