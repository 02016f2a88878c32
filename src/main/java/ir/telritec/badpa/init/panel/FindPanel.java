package ir.telritec.badpa.init.panel;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.init.InitPanel;
import ir.telritec.badpa.service.SocketService;
import ir.telritec.badpa.view.Text;

/**
 * Finding a driver (9): a waiting line while the order's status pushes come in through
 * RequestActivity.receiver, which moves on to tracking once a driver is assigned. When none is
 * found the order can be sent again from the details step, or the screen closed.
 */
public class FindPanel implements InitPanel.FindInterface {

    private RequestActivity context;
    private int margin;
    private Text text;
    private ProgressBar progressBar;
    private LinearLayout options;

    public FindPanel(RequestActivity context, int margin) {
        this.context = context;
        this.margin = margin;
    }

    public View getView() {
        LinearLayout box = SelectPanel.card(context, margin);
        text = SelectPanel.text(context, "در حال جستجوی اطلس برای شما ...");
        box.addView(text);
        progressBar = new ProgressBar(context);
        box.addView(progressBar);
        options = new LinearLayout(context);
        options.setOrientation(LinearLayout.HORIZONTAL);
        options.setVisibility(View.GONE);
        options.addView(SelectPanel.button(context, "تلاش مجدد", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.restart();
            }
        }));
        options.addView(SelectPanel.button(context, "بستن", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.finish();
            }
        }));
        box.addView(options);
        listen();
        return box;
    }

    /**
     * Registers the status receiver once, and starts the socket with the order so its pushes
     * arrive.
     */
    private void listen() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.unregisterReceiver(context.receiver);
        manager.registerReceiver(context.receiver, new IntentFilter("REST_O_FCM"));
        context.model.setSubscription_mode(SocketService.SUBSCRIPTION_NORMAL);
        context.model.setSubscription_value(SocketService.checkModelNormal(context.model));
        Intent intent = new Intent(context, SocketService.class);
        intent.setAction(new Gson().toJson(context.model));
        context.startService(intent);
    }

    @Override
    public void onNext() {
        progressBar.setVisibility(View.GONE);
        text.setText("اطلس برای شما پیدا شد.");
    }

    @Override
    public void onNotFound() {
        progressBar.setVisibility(View.GONE);
        text.setText("اطلسی برای درخواست شما پیدا نشد.");
        options.setVisibility(View.VISIBLE);
    }
}
