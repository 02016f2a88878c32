/*
 * Builds the referral screen as a vertical column: a toolbar, an explanation, the user's referral
 * code and three buttons. Each button only delegates to the ReferActivity method that sends the
 * invitation in its own way.
 */
package ir.telritec.badpa.init;

import android.view.View;
import android.widget.LinearLayout;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.ReferActivity;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.util.ViewUtil;

/**
 * Builds the referral screen: what a referral gives, the user's code (the mobile) and three ways
 * to send the invitation.
 */
public class InitRefer {
    private ReferActivity context;

    public InitRefer(ReferActivity context) {
        this.context = context;
    }

    public View getView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.color.white);
        layout.addView(ViewUtil.toolbar(context, "اعتبار رایگان"));
        layout.addView(ViewUtil.label(context, "دوستانتان را دعوت کنید: هر دوستی که با کد معرف شما ثبت نام کند اعتبار اولیه رایگان می گیرد.", 14));
        // The code is the stored user's mobile number, read once when the screen is built, so a
        // later change shows only after a rebuild.
        layout.addView(ViewUtil.label(context, "کد معرف شما: " + UserInstance.getUser(context).getCellphone_no(), 16));
        // SMS, email and share differ only in which activity method they call.
        layout.addView(ViewUtil.button(context, "ارسال پیامک", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.sendSms();
            }
        }));
        layout.addView(ViewUtil.button(context, "ارسال ایمیل", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.email();
            }
        }));
        layout.addView(ViewUtil.button(context, "اشتراک گذاری", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.share();
            }
        }));
        return layout;
    }
}
