package ir.telritec.badpa.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;

import ir.telritec.badpa.init.InitAddress;
import ir.telritec.badpa.model.shipment.AddressListModel;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Address screen built by InitAddress. It finishes with the picked address as the result, or with
 * no result when the user backs out.
 */
public class AddressActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 421;
    public static final String TYPE = "TYPE";
    public static final String FLAG = "FLAG";
    private InitAddress initAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The type defaults to 0 and recent to false when the starting intent lacks those
        // extras. The intent action is passed on as is and may be null.
        initAddress = new InitAddress(this, getType(), getIntent().getAction(), isRecent());
        setContentView(initAddress.getView());
        initAddress.setData();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // With no setResult call, the caller receives the default canceled result.
        sendResult(null);
    }

    private int getType() {
        return getIntent().getIntExtra(TYPE, 0);
    }

    private boolean isRecent() {
        return getIntent().getBooleanExtra(FLAG, false);
    }

    /**
     * A null address finishes without setting a result.
     */
    public void sendResult(AddressListModel.AddressModel data) {
        if (data != null) {
            // the selected address is passed back as JSON in the result intent's action
            Intent intent = new Intent(new Gson().toJson(data));
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SelectActivity saved an address
        if (resultCode == RESULT_OK)
            update();
    }

    public void update() {
        // isFaved is reset before setData reloads the content.
        initAddress.isFaved = false;
        initAddress.setData();
    }
}
