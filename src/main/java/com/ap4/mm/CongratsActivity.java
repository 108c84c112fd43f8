package com.ap4.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Shown once after sign-up, as the only activity of its task. Its button leads to the first
 * project setup, StartProjectActivity, which goes on to the project and the dashboard.
 */
public class CongratsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.congrats);

        ((TextView) findViewById(R.id.congrats_name)).setText(AP4Mobile.getInstance().getUserInfo().getName());

        findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), StartProjectActivity.class));
                finish();
            }
        });
    }
}
