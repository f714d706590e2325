/*
 * Hosts the guide fragment in R.id.container and records the screen size in static fields. Each
 * time it resumes, it shows a toast built from a custom layout near the top of the screen. Pausing
 * clears the mAppGuide flag that SetupWizard4 raises before opening this screen.
 */
package com.obriro.smartlock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class UserGuideActivity extends AppCompatActivity {

    public View mToastView;
    /**
     * Static so other classes can read the size without a reference to this activity; both fields
     * are overwritten on every onCreate.
     */
    public static int mScreenWidth;
    public static int mScreenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);

        mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
        mScreenHeight = getWindowManager().getDefaultDisplay().getHeight();

        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, UserGuideFragment.instance())
                    .commit();
        }

        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused, so each customToast call overwrites the text of this same
        // view.
        mToastView = inflater.inflate(R.layout.custom_toast, (ViewGroup)findViewById(R.id.custom_toast_layout));

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The toast appears on every resume, including each return from another screen.
        customToast(getString(R.string.userguide_toast));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // App Guide Flag Off
        ApplicationClass.mAppGuide = false;
    }

    public void customToast(String content) {
        if (mToastView != null) {
            TextView content_text = (TextView) mToastView.findViewById(R.id.toast_content);
            content_text.setText(content);

            Toast toast = new Toast(this);
            // The 550 offset is in pixels, not dp, so the toast's distance from the top varies
            // with screen density.
            toast.setGravity(Gravity.TOP, 0, 550);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(mToastView);
            toast.show();
        }
    }
}
