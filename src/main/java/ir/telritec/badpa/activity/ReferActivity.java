/*
 * Lets the user send a referral message by SMS, email or a general share chooser. Each of the
 * three methods builds the same text: SHARE_TEXT followed by the cellphone number of the stored
 * user. InitRefer builds the screen and wires these methods to it.
 */
package ir.telritec.badpa.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import ir.telritec.badpa.init.InitRefer;
import ir.telritec.badpa.instance.UserInstance;

public class ReferActivity extends AppCompatActivity {
    /**
     * The stored user's cellphone number is appended directly after the final label, so the text
     * must end with that label.
     */
    private static final String SHARE_TEXT = "اگر نیاز به استفاده از تاکسی داشتید میتوانید از طریق نمونه اقدام کنید.\n" +
            "کافیست به وبسایت http://app.example بروید و موقع ثبت نام  کد معرف من را وارد کنید تا اعتبار اولیه رایگان بگیرید.\n" +
            "کد معرف:";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new InitRefer(this).getView());
    }

    /**
     * The empty sms: URI lets the user choose the recipient; the message is prefilled through the
     * sms_body extra.
     */
    public void sendSms() {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", SHARE_TEXT+ UserInstance.getUser(this).getCellphone_no());
        // As with email, nothing starts on a device with no messaging app.
        if (sendIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(sendIntent);
        }
    }
    /**
     * The mailto: URI has no address, so the user picks the recipient; the text becomes the body
     * through EXTRA_TEXT.
     */
    public void email() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_TEXT, SHARE_TEXT+ UserInstance.getUser(this).getCellphone_no());
        // only email apps should handle this
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * The plain-text ACTION_SEND intent is wrapped in a chooser, so the user picks the target app
     * each time, with the chooser titled by the given label.
     */
    public void share() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, SHARE_TEXT+ UserInstance.getUser(this).getCellphone_no());
        startActivity(Intent.createChooser(sharingIntent, "اشتراک گذاری"));
    }
}
