/*
 * Shows the FAQ string resource rendered as HTML and closes the screen when its close button is
 * tapped.
 */
package com.obriro.smartlock;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the FAQ string, rendered as HTML, with a close button.
 */
public class FaqActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        TextView mFaq = (TextView) findViewById(R.id.faq_textview);
        // Html.fromHtml turns the resource's markup into styled text, so the string may contain
        // tags such as bold text or line breaks.
        mFaq.setText(Html.fromHtml(getResources().getString(R.string.faq_text)));

        View mButtonClose = findViewById(R.id.faq_close);
        mButtonClose.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        // Called for every click, before the view id is checked.
        ApplicationClass.noticeVibrator();

        switch (view.getId()) {
            case R.id.faq_close:
                finish();
                break;
        }
    }
}
