/*
 * Covers PreLoginActivity's two buttons and LoginActivity's sign-up and login steps against
 * StandIn. The mode travels as the intent action, the String.valueOf of PreLoginActivity.LOGIN or
 * SIGNUP, which login() reproduces without PreLoginActivity. Each step is filled through
 * InitLogin's fixed view ids, submitted, and awaited until the progress view leaves mode 13. The
 * SMS code is read back from StandIn's control for the phone, and progress is checked through
 * initLogin.current_step, the step's label.
 */
package ir.telritec.badpa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import ir.telritec.badpa.StandIn;
import ir.telritec.badpa.init.InitLogin;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    @Before
    public void setUp() {
        StandIn.start();
    }

    private static LoginActivity login(int action) {
        // The action string selects sign-up or login, as PreLoginActivity sends it.
        return Robolectric.buildActivity(LoginActivity.class, new Intent(String.valueOf(action))).setup().get();
    }

    private static EditText field(Activity activity, int id, String text) {
        // Typed by inference from the return type; a wrong id gives a ClassCastException or null
        // here.
        EditText editText = activity.findViewById(id);
        editText.setText(text);
        return editText;
    }

    /** Submits the form and waits for the step or the progress view to settle. */
    private static void submit(LoginActivity activity) {
        activity.findViewById(InitLogin.SUBMIT_ID).performClick();
        // Waits only while the mode is 13; a refusal made by the form itself, which sends nothing,
        // passes at once as long as the mode is some other value.
        StandIn.await(() -> activity.initLogin.progressView.current_mode != 13);
    }

    private static String code(String phone) {
        // A control call with no body; the answer's "code" field is the last code sent to that
        // phone.
        return StandIn.control("sms?phone=" + phone, null).get("code").getAsString();
    }

    @Test
    public void preLoginButtonsStartLoginAndSuccessOpensMain() {
        PreLoginActivity activity = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
        TextView login = activity.findViewById(PreLoginActivity.LOGIN);
        assertEquals("ورود", login.getText().toString());
        login.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(String.valueOf(PreLoginActivity.LOGIN), intent.getAction());
        activity.findViewById(PreLoginActivity.SIGNUP).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(String.valueOf(PreLoginActivity.SIGNUP), intent.getAction());

        // Handing RESULT_OK back from the login screen makes PreLoginActivity open MainActivity
        // and finish.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signupAsksCodeThenTermsThenSignsIn() {
        LoginActivity activity = login(PreLoginActivity.SIGNUP);
        assertEquals("ثبت نام", activity.initLogin.current_step);
        field(activity, InitLogin.PHONE_ID, "09120000201");
        submit(activity);
        // no name: refused in the form, nothing sent
        assertNotNull(((EditText) activity.findViewById(InitLogin.NAME_ID)).getError());
        assertEquals("ثبت نام", activity.initLogin.current_step);

        field(activity, InitLogin.NAME_ID, "مینا");
        submit(activity);
        assertEquals("تایید شماره", activity.initLogin.current_step);
        // The code StandIn sent for this phone, so the step passes.
        field(activity, InitLogin.CODE_ID, code("09120000201"));
        submit(activity);

        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        // Accepting the terms ends sign-up: the result is RESULT_OK and both the terms and signed
        // flags are set.
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(Utils.isTerms(activity) && Utils.isSigned(activity));
        assertEquals("مینا", UserInstance.getUser(activity).getName());
        assertNotNull(UserInstance.getUser(activity).getToken());
    }

    @Test
    public void loginRefusesWrongCodeThenSignsInExistingNumber() {
        String phone = "09120000202";
        // The number already has an account; its token is kept to show that login issues a new
        // one.
        String old = StandIn.signIn(RuntimeEnvironment.getApplication(), phone, "رضا").getToken();
        LoginActivity activity = login(PreLoginActivity.LOGIN);
        field(activity, InitLogin.PHONE_ID, phone);
        submit(activity);
        // One digit longer than the sent code, so it can never match.
        field(activity, InitLogin.CODE_ID, code(phone) + "1");
        submit(activity);
        // Mode 12 with the error text, and the step stays on confirming the number.
        assertEquals(12, activity.initLogin.progressView.current_mode);
        assertEquals("کد وارد شده صحیح نیست", activity.initLogin.progressView.getText());
        assertEquals("تایید شماره", activity.initLogin.current_step);

        // back returns to the number, kept; a new code is sent
        activity.onBackPressed();
        assertEquals("ورود", activity.initLogin.current_step);
        assertEquals(phone, ((EditText) activity.findViewById(InitLogin.PHONE_ID)).getText().toString());
        // Resubmitting the kept number sends a new code, which code() then reads back.
        submit(activity);
        field(activity, InitLogin.CODE_ID, code(phone));
        submit(activity);
        // no terms dialog on login
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(phone, UserInstance.getUser(activity).getCellphone_no());
        // A fresh token replaces the one from the earlier sign-in.
        assertNotEquals(old, UserInstance.getUser(activity).getToken());
    }
}
