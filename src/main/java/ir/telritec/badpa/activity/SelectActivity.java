package ir.telritec.badpa.activity;

import android.support.v7.app.AppCompatActivity;

public class SelectActivity extends AppCompatActivity {
}
