package ir.telritec.badpa.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BackUpActivity extends AppCompatActivity {
    public static String CALL_CENTER_JSON;
}
