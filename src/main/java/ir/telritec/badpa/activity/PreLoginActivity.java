/*
 * Entry screen that offers login or sign-up and opens LoginActivity for a result, passing the
 * choice as the intent action. On RESULT_OK it starts MainActivity with the LaunchActivity extra
 * and finishes itself, so the user does not return here with back.
 */
package ir.telritec.badpa.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ir.telritec.badpa.init.InitPreLogin;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PreLoginActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The two codes are compared against clicked view ids in onClick and are sent as action
     * strings that LoginActivity parses back into integers.
     */
    public static final int SIGNUP = 8471474;
    public static final int LOGIN = 8471454;
    public static final int REQUEST_CODE = 201;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new InitPreLogin(this).getView());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Any view whose id is not LOGIN opens sign-up.
        if (view.getId() == LOGIN) {
            intent.setAction(String.valueOf(LOGIN));
        } else {
            intent.setAction(String.valueOf(SIGNUP));
        }
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // This extra makes MainActivity open RequestActivity immediately instead of loading
            // its list.
            intent.putExtra(LaunchActivity.class.getSimpleName(), LaunchActivity.class.getSimpleName());
            startActivity(intent);
            finish();
        }
    }
}
