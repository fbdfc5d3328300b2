package com.meldenex.coloreal.android;

import android.support.v7.app.AppCompatActivity;

/**
 * The selector store: lists the server's selectors, buys, downloads and opens them.
 */
public class SelectorsActivity extends AppCompatActivity {
}
