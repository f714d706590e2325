/*
 * Shows the app-information text, rendered from an HTML-formatted string resource, with a close
 * image that vibrates and then finishes the activity.
 */
package com.obriro.smartlock;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AppInformationActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_information);

        TextView mAppInfo = (TextView) findViewById(R.id.textview_app_information);
        String appInfo = getResources().getString(R.string.app_info);
        // Html.fromHtml turns the markup in the resource into styled text for the TextView.
        mAppInfo.setText(Html.fromHtml(appInfo));

        ImageView mButtonClose = (ImageView) findViewById(R.id.app_info_close);
        mButtonClose.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {

        // Vibrates on every click, before the view id is checked.
        ApplicationClass.noticeVibrator();

        switch (view.getId()) {
            case R.id.app_info_close:
                finish();
                break;
        }
    }

}
