/*
 * Shows the lock log file from external storage as text grouped under day headings, and lets the
 * user clear it. onCreate reads the whole file once through readLog. A missing or unreadable file
 * only prints a stack trace and leaves the view empty. The clear button empties the view and
 * deletes the file through AccessLog.
 */
package com.obriro.smartlock;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ReadLogActivity extends AppCompatActivity{

    private TextView mTextviewReadLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_log);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
        setupActionBar();

        mTextviewReadLog = (TextView) findViewById(R.id.textview_read_log);

        try{
            readLog();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Maps a privacy type constant to its label; any other value gives "?".
     */
    private String getType(int type){
        switch (type){
            case Constants.PRIVACY_TYPE_ALWAYS:
                return "ALWAYS";
            case Constants.PRIVACY_TYPE_SMART:
                return "SMART";
            case Constants.PRIVACY_TYPE_RECORD:
                return "RECORD";
        }
        return "?";
    }

    //레이아웃 id별 onClick 이벤트 처리 : clear
    public void onButtonClick(View view){
        switch (view.getId()){
            case R.id.button_clear_log:
                mTextviewReadLog.setText("");
                new AccessLog().deleteLog();
                break;
        }
    }

    //Log 읽기 by String (/com.obriro.smartlock/log 파일)
    private void readLog() throws IOException{
        FileInputStream fis;
        BufferedReader bufferReader;
        final String logFilePath;

        // If the file does not exist, FileInputStream throws FileNotFoundException, which is an
        // IOException and so ends up in the catch in onCreate.
        logFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.obriro.smartlock/log";

        fis = new FileInputStream(logFilePath);
        bufferReader = new BufferedReader(new InputStreamReader(fis));

        String oneLine="";
        String prevDate="";
        mTextviewReadLog.setText("");

        while(true) {
            oneLine = bufferReader.readLine();
            if(oneLine == null){
                break;
            }
            // Blank lines and lines with no label after a comma, such as a partly written last
            // line, are skipped because split would give them no date or no label.
            if(oneLine.equals("") || oneLine.split(",").length < 2){
                continue;
            }
            // The heading is the text before the first space, and a new heading is added only when
            // it differs from the previous line's. For example, a line "X Y,Z" under an earlier
            // "X" adds no heading and shows "X Y" followed by Z in pink. A prefix that reappears
            // after a different one gets a second heading.
            if(!prevDate.equals(oneLine.split(" ")[0])){
                prevDate = oneLine.split(" ")[0];
                if(mTextviewReadLog.getText().equals(""))
                    mTextviewReadLog.append(Html.fromHtml("<big><b>" + oneLine.split(" ")[0] + "</b></big><br/>"));
                else
                    mTextviewReadLog.append(Html.fromHtml("<br/><big><b>" + oneLine.split(" ")[0] + "</b></big><br/>"));
            }
            // Only the first two comma fields are shown; anything after a second comma is dropped.
            mTextviewReadLog.append(oneLine.split(",")[0] + "    ");
            mTextviewReadLog.append(Html.fromHtml("<font color=#e91e63>" + oneLine.split(",")[1] + "</font><br/>"));
        }
        bufferReader.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item closes the screen; the only one set up here is the Up arrow enabled in
        // setupActionBar.
        finish();
        return super.onOptionsItemSelected(item);
    }

    // 액션바 설정
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // 액션바 Up 버튼 활성화
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
