/*
 * Lets the user place an address on a map and give it a title, using one screen both to add and to
 * edit. onCreate picks the mode from the intent action: no action gives a fresh model, otherwise
 * the JSON is parsed into the model and the camera moves to its point. onRetry is reached from the
 * save button and from ProgressView's retry. It copies the fields and the camera target into that
 * same model and sends it through Rest.addAddress, taking the edit flag from a non-zero id.
 * onResponse ignores the body, shows a toast, sets RESULT_OK and closes. Every Rest callback is
 * ignored after onDestroy sets isClosed.
 */
package ir.telritec.badpa.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import ir.telritec.badpa.R;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.ProgressView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Adds a bookmarked address, or edits the one given as JSON in the intent action: the map's
 * centre is the point, with a title and the address text. It finishes with RESULT_OK once saved.
 */
public class SelectActivity extends AppCompatActivity implements RestInterface, ProgressView.RetryInterface {
    public boolean isClosed;
    private AddressListModel.AddressModel model;
    private MapView mapView;
    private EditText title, address;
    private ProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        // The action string carries the payload: InitAddress.edit puts the address JSON there for
        // an edit and sets no action for a new one.
        model = action == null ? new AddressListModel.AddressModel() : new Gson().fromJson(action, AddressListModel.AddressModel.class);
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundResource(R.color.white);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(ViewUtil.toolbar(this, action == null ? "اضافه کردن آدرس" : "ویرایش آدرس"));
        mapView = new MapView(this);
        // A height of 0 with weight 1 gives the map whatever height the toolbar, fields and button
        // leave.
        mapView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // the pin marks the map's centre, which is the point saved
        View pin = new View(this);
        int size = ViewUtil.toPx(40, this);
        pin.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        pin.setBackgroundResource(R.mipmap.ic_source);
        mapView.addView(pin);
        // A new address keeps the map's starting camera; only an edit moves to the stored point.
        if (action != null)
            mapView.getMap().moveCamera(new LatLng(model.getLat(), model.getLng()));
        column.addView(mapView);
        column.addView(title = ViewUtil.field(this, "عنوان (مثلا خانه)", model.getTitle()));
        column.addView(address = ViewUtil.field(this, "نشانی", model.getAddress()));
        column.addView(ViewUtil.button(this, "ذخیره", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetry();
            }
        }));
        root.addView(column);
        progressView = new ProgressView(this, root, Utils.getDimen(this), ViewUtil.toolbarSize(this));
        progressView.setInterface(this);
        setContentView(root);
    }

    /**
     * Saves the form (POST for a new address, PUT to its id for an edit); an empty title is
     * refused before any request.
     */
    @Override
    public void onRetry() {
        if (title.getText().toString().trim().isEmpty()) {
            title.setError("عنوان را وارد کنید");
            return;
        }
        // The camera target is read at save time, so the last pan decides the saved point, and a
        // retry after a failure reads it again.
        LatLng point = mapView.getMap().getCameraTarget();
        model.setTitle(title.getText().toString().trim());
        model.setAddress(address.getText().toString().trim());
        model.setLat(point.latitude);
        model.setLng(point.longitude);
        progressView.showProgress(ProgressView.LOADING);
        // The flag is true only when the model carries a non-zero id, which for an edit comes from
        // the parsed JSON; this is what selects the PUT instead of the POST.
        new Rest(this).addAddress(UserInstance.getUser(this), model, this, model.getId() != 0);
    }

    @Override
    public void onResponse(String response) {
        if (isClosed)
            return;
        Toast.makeText(this, "آدرس ذخیره شد", Toast.LENGTH_SHORT).show();
        // RESULT_OK is what AddressActivity, which started this screen for a result, receives back
        // before the list reloads.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onError(String error) {
        if (!isClosed) {
            progressView.showProgress(ProgressView.ERROR);
            ErrorUtil.classify(error, progressView);
        }
    }

    @Override
    public void onInternet() {
        if (!isClosed)
            progressView.showProgress(ProgressView.INTERNET);
    }

    @Override
    protected void onDestroy() {
        isClosed = true;
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
