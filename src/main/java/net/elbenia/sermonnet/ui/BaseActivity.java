package net.elbenia.sermonnet.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * Base appCompat activity class for every activity in application.
 */
public class BaseActivity extends AppCompatActivity {

}
