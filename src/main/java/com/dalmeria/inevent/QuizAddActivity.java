package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.dalmeria.inevent.fragment.QuizAddFragment;

/**
 * Hosts QuizAddFragment, which makes a quiz for the current activity (GlobalContents) and ends
 * this screen with result 100 once it is made.
 */
public class QuizAddActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_add);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new QuizAddFragment()).commit();
        }
    }
}
