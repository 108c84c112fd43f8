package com.ap4.mm.tablet;

import android.support.v7.app.AppCompatActivity;

/**
 * Declares no members; all behaviour comes from AppCompatActivity.
 */
public class MainDashBoardActivity extends AppCompatActivity {
}
