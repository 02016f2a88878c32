/*
 * Builds the ride-tracking screen inside a RequestActivity while a shipment runs, and keeps it
 * current. The screen has a top card of addresses and a status strip. Depending on the ride state
 * it also shows a bottom bar with payment, call and driver cells, an action button, a rating
 * button and a rating and signature panel. getView must run first, because it creates the root
 * layout `all`, the shared ProgressView and the status label that later updates write into. After
 * that, the activity drives everything through the InitPanel.ShipmentUpdateInterface callbacks:
 * onUpdate re-reads the running ride and re-runs a fixed chain of view checks, onLocation and
 * onUpdateMap move the driver marker and refresh the ETA title, and onCancel guards cancellation.
 * Pieces are found again by fixed numeric ids on `all`, and network work goes through Rest with
 * progress and errors shown on the ProgressView.
 */
package ir.telritec.badpa.init.panel;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.BackUpActivity;
import ir.telritec.badpa.activity.ChargeActivity;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.adaptor.SignatureAdaptor;
import ir.telritec.badpa.init.InitPanel;
import ir.telritec.badpa.instance.DataInstance;
import ir.telritec.badpa.instance.LocationInstance;
import ir.telritec.badpa.instance.RateInstance;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.CallCenterModel;
import ir.telritec.badpa.model.UpdateModel;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.rest.ETADistance;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.CallUtil;
import ir.telritec.badpa.util.DialogUtil;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.MultipleUtil;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Most ride state is read from the activity's model (getRide_0 for the current ride,
 * getTracking_code for the order). The fields below mostly hold sizes computed once in the
 * constructor and references to views that later updates rewrite.
 */
public class ShipmentPanel implements InitPanel.ShipmentUpdateInterface {

    /**
     * Fixed view ids. findViewById on `all` uses them to tell whether a piece is already attached
     * before adding or removing it. Each id must stay unique within `all`, or a lookup or removal
     * reaches only the first match.
     */
    private static final int CARD_VIEW_ID = 8424777;
    private static final int FUNCTION_BUTTON_ID = 848140078;
    private static final int SIGNA_BUTTON_ID = 848148289;
    private static final int FUNCTION_ID = 848148278;
    private static final int SIGNA_ID = 848148288;
    private static final int REQUEST_LAYOUT = 52478744;

    /**
     * PAYMENT, CALL_DRIVER and DRIVER serve both as the mode passed to functions(mode) and
     * text(mode) and as the view id each of those methods sets. As a result, a rider cell and its
     * label carry the same id.
     */
    private static final int PAYMENT = 8748775;
    private static final int DRIVER = 8748777;
    private static final int LOGO_ID = 84298400;
    private static final int STATUS_ID = 9999663;
    private static final int RIDER_ID = 747784817;
    private static final int RATING_ID = 9824874;
    private static final int DETAIL_ID = 15154582;

    private static final int CALL_DRIVER = 8748776;
    /**
     * Delay in milliseconds used by Handler.postDelayed. It sets the gap between tracking ticks in
     * startTracking and between ETA retries in getTime; 5000 ms is five seconds.
     */
    private static final long GPS_RIDE_UPDATE_TIME = 5000;

    /**
     * Root view, created anew by each getView call. checkViews tests it for null. checkSender,
     * switchResid, showRating, updateRating and setButtonText with a null button use it directly,
     * so getView must have run before any of them.
     */
    private RelativeLayout all;
    private RequestActivity context;
    /**
     * `text` is the status-strip label that setText writes, and it is replaced each time status()
     * runs. `plate` is the vehicle row built by pelak() and rewritten by setPlate. It stays null
     * until the rider bar is first built, which is why setPlate checks it.
     */
    private Text text, plate;
    /**
     * logo_size is rewritten by every functions(mode) call and read right afterwards by
     * text(mode). rider_size is the fixed total height of the rider bar, and newReq and rating()
     * also use it for their offsets.
     */
    private int logo_size, rider_size;

    /**
     * Id of the address title built by title(). Unlike the other ids it is public. The LEFT_OF and
     * RIGHT_OF rules in item() resolve ids only within the same row, so repeating these ids in
     * every address row is harmless.
     */
    public static final int TEXT_ID = 5158415;
    /**
     * All sizes are in pixels and set in the constructor. function_size is the 50dp height of the
     * action and rating bars, and detail() and newReq() use it to leave room above them.
     */
    private int toolbar_size, rate_size, status_size, row_height, plate_height, function_size, line_height, margin;
    /**
     * dimen[0] is the width that all horizontal math here divides: thirds for the rider cells,
     * eighths for the stars, three fifths for the rating box, and a thirtieth for the rating-badge
     * margin.
     */
    private float[] dimen;
    /**
     * Points at the most recently built rider bar. rider() overwrites it, so switchResid and
     * checkViews always toggle the newest bar.
     */
    private LinearLayout rider;
    /**
     * Star the user picked in the rating panel. Integer.MIN_VALUE means nothing has been picked
     * yet; changeRate sets a value from 1 to 5. switchResid treats any negative value as no
     * choice, so it only calls sendRating when a star was picked or a rating is already stored.
     */
    private int rating = Integer.MIN_VALUE;
    private int progress_size;
    private ProgressView progressView;
    /**
     * Last rating value shown in the driver badge. It starts at 0, so a stored rating of 0 counts
     * as unchanged and leaves the badge as rating() built it.
     */
    private float current_rating;
    /**
     * Address rows of the top card. setStatuses takes each row's position in this list as its stop
     * number, with position 0 as the origin.
     */
    public ArrayList<RelativeLayout> listOfBars = new ArrayList<>();
    /**
     * Last valid driver position from onUpdateMap. It stays null until the first fix, and
     * setDistance shows the generic title until then.
     */
    private UpdateModel.OrderLocation order_location;
    /**
     * True while the rating bar or the rating panel has the rider bar hidden. switchResid and
     * checkViews set it, and rider() reads it so that a rebuilt bar starts in the matching state.
     */
    private boolean isSignature;

    /**
     * rider_size is the call/driver row plus the separator line plus the plate row (row_height +
     * line_height + plate_height). It must match what rider() stacks. shipment_size is set to
     * three of initRequest's toolbar heights.
     */
    public ShipmentPanel(RequestActivity context, float[] dimen, int margin) {
        this.context = context;
        this.dimen = dimen;
        this.margin = margin;
        // The spinner area is 90dp plus half the margin. For example, at density 3 with a margin
        // of 20 px it is 270 + 10 = 280 px.
        progress_size = ViewUtil.toPx(90, context) + (margin / 2);
        row_height = ViewUtil.toPx(85, context);
        plate_height = ViewUtil.toPx(35, context);
        line_height = ViewUtil.toPx(1, context);
        rider_size = row_height + plate_height + line_height;
        status_size = ViewUtil.toPx(40, context);
        toolbar_size = ViewUtil.toPx(40, context);
        function_size = ViewUtil.toPx(50, context);
        rate_size = ViewUtil.toPx(60, context);
        // This writes into the activity's initRequest, so initRequest must already exist when the
        // panel is constructed. With a 150 px toolbar the shipment area becomes 450 px.
        this.context.initRequest.shipment_size = (context.initRequest.toolbar_size) * 3;
    }

    /**
     * Creates a fresh tree on every call and replaces `all`. Bars that checkViews added to an
     * earlier root are not carried over and come back only on the next onUpdate.
     */
    public View getView() {
        all = new RelativeLayout(context);
        all.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        //progressbar
        progressView = new ProgressView(context, all, dimen, progress_size);


        LinearLayout layout = new LinearLayout(context);

        // View.setElevation exists only from API 21, so older devices skip it and keep a flat
        // view.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            layout.setElevation(1);

        // detail() places the rating panel BELOW this id, so the panel starts under the address
        // card and status strip.
        layout.setId(CARD_VIEW_ID);
        layout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.setLayoutParams(p);

        // The address card goes on top and the status strip under it, stacked in this vertical
        // column.
        layout.addView(topCard());

        layout.addView(status());

        all.addView(layout);

        return all;
    }

    /**
     * Shows the new-request card only when the running ride is cancelled or delivered, and removes
     * it in every other case, including a null ride. Checking the id first keeps a single copy
     * however often onUpdate runs.
     */
    private void checkSender() {
        DetailModel ride = MultipleUtil.getRunningRide(context);
        if (ride != null && ride.getStatus() != null && (ride.getStatus().equals("cancelled") || ride.getStatus().equals("delivered"))) {
            if (all.findViewById(REQUEST_LAYOUT) == null)
                all.addView(newReq());
        } else if (all.findViewById(REQUEST_LAYOUT) != null)
            all.removeView(all.findViewById(REQUEST_LAYOUT));
    }

    /**
     * Small card for starting a new order. Clicking it hands control to context.reOpen() through
     * newRequest.
     */
    private View newReq() {
        CardView cardView = new CardView(context);
        cardView.setId(REQUEST_LAYOUT);
        cardView.setCardElevation(4);
        cardView.setRadius(0);
        cardView.setCardBackgroundColor(context.getResources().getColor(R.color.white));

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, status_size);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The bottom margin lifts the card above both the rider bar and the action bar. At density
        // 3 with a 20 px margin that is 363 + 150 + 20 = 533 px.
        p.setMargins(margin, 0, 0, rider_size + function_size + margin);
        cardView.setLayoutParams(p);

        Text text = new Text(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        pp.gravity = Gravity.CENTER_VERTICAL;
        text.setLayoutParams(pp);
        text.setSingleLine();
        text.setGravity(Gravity.CENTER);

        text.setTextColor(Color.DKGRAY);
        text.setText("ثبت سفارش جدید");
        ViewUtil.setBackground(text, context);

        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newRequest();
            }
        });

        cardView.addView(text);

        text.setPadding(margin, 0, margin, 0);

        return cardView;
    }

    private void newRequest() {
        context.reOpen();
    }

    /**
     * Builds the bottom action bar. With increase true, the label asks to add credit and a click
     * opens the charge screen. With false, the bar shows only the payment text and has no
     * listener. checkViews removes and rebuilds it under FUNCTION_ID on each update.
     */
    private View function(boolean increase) {

        int button_size = ViewUtil.toPx(50, context);

        LinearLayout layout = new LinearLayout(context);
        layout.setId(FUNCTION_ID);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            layout.setElevation(40);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                button_size);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.setLayoutParams(p);

        layout.setBackgroundResource(R.color.green);

        Text button = new Text(context);
        button.setId(FUNCTION_BUTTON_ID);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        button.setLayoutParams(pp);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine();
        setButtonText(increase, button);

        ViewUtil.setBackground(button, context);

        layout.addView(button);
        return layout;
    }

    /**
     * Builds the rating bar at the same bottom slot and height as the action bar. Its elevation of
     * 41 makes it draw over the action bar when both are attached.
     */
    private View signature() {

        int button_size = ViewUtil.toPx(50, context);

        LinearLayout layout = new LinearLayout(context);
        layout.setId(SIGNA_ID);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            layout.setElevation(41);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                button_size);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.setLayoutParams(p);

        layout.setBackgroundResource(R.color.color1);

        final Text button = new Text(context);
        button.setId(SIGNA_BUTTON_ID);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        button.setLayoutParams(pp);
        ViewUtil.setBackground(button, context);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setSingleLine();
        button.setText("امتیاز به سفر");
        button.setGravity(Gravity.CENTER);


        // The click passes this same button on to switchResid, whose tag records whether the panel
        // is open.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchResid(button);
            }
        });

        layout.addView(button);
        return layout;
    }

    /**
     * Toggles the rating panel and uses the button's tag as the state: a null tag means closed.
     * Opening adds the panel once, hides the rider bar and picks a label based on whether a rating
     * is already stored. Closing may send the rating, then removes the panel and shows the rider
     * bar again.
     */
    private void switchResid(Text button) {
        if (button.getTag() == null) {
            // Only the tag being non-null matters; its value is never read.
            button.setTag("Something");

            if (all.findViewById(DETAIL_ID) == null)
                all.addView(detail());

            isSignature = true;

            if (rider != null)
                rider.setVisibility(View.GONE);

            if (context.model.getRide_0().getRating() > 0)
                button.setText("بستن منو");
            else
                button.setText("ثبت امتیاز");

        } else {
            // Trace of the close step. A picked rating of MIN_VALUE with a stored 0 only shows a
            // toast. A picked 4 with a stored 0 sends 4. A stored 3 reaches sendRating, whose own
            // check then skips the request.
            if (rating < 0 && context.model.getRide_0().getRating() <= 0)
                Toast.makeText(context, "امتیازی ثبت نشد", Toast.LENGTH_SHORT).show();
            else
                sendRating();

            button.setTag(null);
            isSignature = false;

            if (all.findViewById(DETAIL_ID) != null)
                all.removeView(all.findViewById(DETAIL_ID));

            if (rider != null)
                rider.setVisibility(View.VISIBLE);

            button.setText("امتیاز به سفر");

        }
    }

    private void openCharge() {

        Intent intent = new Intent(context, ChargeActivity.class);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing ChargeActivity forward instead of
        // stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Builds the status strip. The 20dp icon is built but left GONE, so only the centred label
     * shows. The field `text` is replaced here, and setText writes into it.
     */
    private View status() {
        int size = ViewUtil.toPx(20, context);

        CardView cardView = new CardView(context);
        cardView.setCardElevation(4);
        cardView.setRadius(0);
        cardView.setCardBackgroundColor(context.getResources().getColor(R.color.fade));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                status_size);
        p.setMargins(margin, 0, margin, ViewUtil.toPx(2, context));
        cardView.setLayoutParams(p);

        View image = new View(context);
        FrameLayout.LayoutParams ppp = new FrameLayout.LayoutParams(
                size,
                size);
        ppp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        ppp.setMargins(margin, 0, margin, 0);
        image.setLayoutParams(ppp);
        image.setBackgroundResource(R.mipmap.ic_action_settings_cell);
        image.setVisibility(View.GONE);

        text = new Text(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        pp.gravity = Gravity.CENTER;
        text.setLayoutParams(pp);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.WHITE);


        cardView.addView(image);
        cardView.addView(text);

        return cardView;

    }

    /**
     * Maps the running ride's status string to the strip message. A null ride, a null status or a
     * status not listed leaves the previous text in place.
     */
    private void setText() {

        DetailModel ride = MultipleUtil.getRunningRide(context);
        if (ride != null && ride.getStatus() != null)
            switch (ride.getStatus()) {
                case "pickedup":
                    text.setText("مسافر سوار شد.");
                    break;
                case "arrived_receiver":
                    text.setText("اطلس هم اکنون در مقصد" + getCounter() + " حضور دارد.");
                    break;
                case "arrived_sender":
                    text.setText("اطلس هم اکنون در مبدأ حضور دارد.");
                    break;
                case "not_found_receiver":
                    text.setText("اطلس هم اکنون در مقصد حضور دارد ولی مسافر در مقصد حضور ندارد!");
                    break;
                case "not_found_sender":
                    text.setText("اطلس هم اکنون در مبدأ حضور دارد ولی مسافر در محل حضور ندارد!");
                    break;
                case "registered":
                    // On a multi-stop order whose running ride is not the first one (the tracking
                    // codes differ), registered and assigned show the arrival-at-stop message with
                    // the stop number instead of the single-ride text.
                    if (MultipleUtil.isMultiple(context) && !context.model.getRide_0().getTracking_code().equals(ride.getTracking_code()))
                        text.setText("اطلس هم اکنون در مقصد" + getCounter() + " حضور دارد.");
                    else
                        text.setText("درخواست شما در سیستم ثبت شده است.");
                    break;
                case "assigned":
                    if (MultipleUtil.isMultiple(context) && !context.model.getRide_0().getTracking_code().equals(ride.getTracking_code()))
                        text.setText("اطلس هم اکنون در مقصد" + getCounter() + " حضور دارد.");
                    else
                        text.setText("اطلس برای شما پیدا شده است.");
                    break;
                case "delivered":
                    text.setText("مسافر به مقصد " + getCounter() + " رسید.");
                    break;
                case "cancelled":
                    text.setText("درخواست لغو شده است.");
                    break;
                case "notfound":
                    text.setText("اطلس برای این درخواست پیدا نشده است.");
                    break;
                case "packet_delivered":
                    text.setText("اطلس در حال بازگشت به مبدأ میباشد");
                    break;
                case "reviewed":
                    text.setText("بسته در حال بازبینی است.");
                    break;
            }
    }

    /**
     * Returns the current stop number only for multi-stop orders and an empty string otherwise, so
     * a single ride's messages carry no number.
     */
    private String getCounter() {
        return MultipleUtil.isMultiple(context) ? String.valueOf(MultipleUtil.getRideNumber(context.model)) : "";
    }

    private View topCard() {

        CardView cardView = new CardView(context);
        cardView.setCardElevation(6);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin of toolbar_size minus initRequest.demargin sets where the card starts
        // below the toolbar's top.
        p.setMargins(margin, context.initRequest.toolbar_size - context.initRequest.demargin, margin, ViewUtil.toPx(2, context));
        // A single-ride order still builds the address rows, but the card shrinks to 1 px and
        // turns INVISIBLE, so it takes almost no space.
        if (!MultipleUtil.isMultiple(context)) {
            p.height = 1;
            cardView.setVisibility(View.INVISIBLE);
        }
        cardView.setLayoutParams(p);
        cardView.setRadius(0);


        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);


        // MultipleUtil.createAddress receives this panel and the column to fill, so the rows it
        // adds can be built with item() and separator().
        MultipleUtil.createAddress(this, layout, context);

        cardView.addView(layout);

        return cardView;
    }

    /**
     * Labels each address row, and only on multi-stop orders. Row 0 is the origin. Rows before the
     * current stop number get the delivered label, rows after it the planned label, and the
     * current row follows the ride status. For example, with stop 2 of 4 rows: row 1 is delivered,
     * row 2 comes from the status and row 3 is planned.
     */
    private void setStatuses() {

        if (MultipleUtil.isMultiple(context))
            for (RelativeLayout layout : listOfBars) {
                Text status = (Text) layout.findViewById(STATUS_ID);
                // indexOf returns the first match, so each row must appear in listOfBars only once
                // for its stop number to be right.
                int index = listOfBars.indexOf(layout);
                if (index == 0) {
                    status.setTextColor(Color.MAGENTA);
                    status.setText("مبدأ");
                    continue;
                }

                int ride_index = Integer.valueOf(MultipleUtil.getRideNumber(context.model));

                if (ride_index < index) {
                    status.setText("برنامه ریزی شده");
                    continue;
                } else if (ride_index > index) {
                    status.setText("تحویل شده");
                    continue;
                }

                DetailModel ride = MultipleUtil.getRunningRide(context);
                // Statuses not listed, such as cancelled or notfound, leave the text empty and
                // blank the row's label. Registered shares the at-destination label with
                // arrived_receiver.
                String text = "";
                if (ride != null && ride.getStatus() != null)
                    switch (ride.getStatus()) {
                        case "assigned":
                            text = "در حال انجام";
                            break;
                        case "arrived_sender":
                            text = "در مبدأ";
                            break;
                        case "registered":
                        case "arrived_receiver":
                            text = "در مقصد";
                            break;
                        case "delivered":
                            text = "تحویل شده";
                            break;
                        case "packet_delivered":
                            text = "بازگشت به مبدأ";
                            break;
                        case "pickedup":
                            text = "در راه";
                            break;
                    }
                status.setText(text);
            }
    }

    /**
     * Thin gray divider, 1dp high and inset three margins on each side, for placing between
     * address rows.
     */
    public View separator() {
        View view = new View(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ViewUtil.toPx(1, context)
        );
        p.leftMargin = margin * 3;
        p.rightMargin = margin * 3;

        view.setLayoutParams(p);
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    /**
     * Builds one address row with the logo on the right, the status label on the left and the
     * title between them. Placement comes from the id-based rules, not from the order the views
     * are added. isPrime true shows the destination, false the origin.
     */
    public View item(boolean isPrime) {

        RelativeLayout toolbar = new RelativeLayout(context);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // A minimum height, not a fixed one, so the row keeps at least the toolbar height and can
        // grow with larger text.
        toolbar.setMinimumHeight(toolbar_size);

        toolbar.addView(logo(isPrime));

        toolbar.addView(title(isPrime));

        toolbar.addView(statusTxt());

        return toolbar;
    }

    private View statusTxt() {
        Text text = new Text(context);
        // setStatuses finds this label inside each row by STATUS_ID.
        text.setId(STATUS_ID);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.setMargins(margin, 0, margin, 0);
        text.setLayoutParams(p);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setSingleLine();
        text.setTextColor(context.getResources().getColor(R.color.color2_sidekick));
        return text;
    }

    private View title(boolean isPrime) {
        // This local margin of 5dp shadows the field of the same name, so the title uses tighter
        // spacing than the rest of the panel.
        int margin = ViewUtil.toPx(5, context);
        int small = ViewUtil.toPx(2, context);

        Text text = new Text(context);
        text.setId(TEXT_ID);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        p.addRule(RelativeLayout.LEFT_OF, LOGO_ID);
        p.addRule(RelativeLayout.RIGHT_OF, STATUS_ID);
        p.setMargins(margin, small, margin, small);
        text.setLayoutParams(p);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setTextColor(Color.DKGRAY);

        // The fallback label is set first and replaced only when the ride's address is non-null.
        // Both sides read getRide_0, whatever stop the row stands for.
        if (!isPrime) {
            text.setText("آدرس مبدأ مشخص نیست");
            if (context.model.getRide_0().getSender_geo().getAddress() != null)
                text.setText(context.model.getRide_0().getSender_geo().getAddress());
        } else {
            text.setText("آدرس مقصد مشخص نیست");
            if (context.model.getRide_0().getReceiver_geo().getAddress() != null)
                text.setText(context.model.getRide_0().getReceiver_geo().getAddress());
        }

        return text;
    }

    private View logo(boolean isPrime) {
        int margin = ViewUtil.toPx(5, context);
        View icon = new View(context);
        icon.setId(LOGO_ID);
        // Width is an eighth of the toolbar, and height keeps a 400:545 ratio. For example, a 120
        // px toolbar gives 15 px by (int)(15 * 545 / 400f) = 20 px.
        int width = toolbar_size / 8;
        int height = (int) (width * 545 / 400f);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                width, height);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.rightMargin = margin;
        icon.setLayoutParams(p);
        icon.setClickable(false);
        icon.setFocusable(false);

        if (isPrime)
            icon.setBackgroundResource(R.mipmap.ic_destination);
        else
            icon.setBackgroundResource(R.mipmap.ic_source);

        // INVISIBLE rather than GONE keeps the space, so the title's LEFT_OF rule still leaves a
        // gap on the right.
        icon.setVisibility(View.INVISIBLE);


        return icon;
    }

    /**
     * Sits button_size above the bottom so it clears the 50dp action bar. Cells are added in
     * order: PAYMENT, CALL_DRIVER, DRIVER. Initial visibility follows isSignature so a rebuilt
     * bar respects an open rating panel.
     */
    private View rider() {

        int button_size = ViewUtil.toPx(50, context);

        // The field is overwritten on every call, so visibility changes elsewhere act on the
        // newest bar.
        rider = new LinearLayout(context);
        rider.setId(RIDER_ID);
        rider.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                rider_size);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.bottomMargin = button_size;
        rider.setLayoutParams(p);

        rider.setBackgroundResource(R.color.white);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            rider.setElevation(40);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                row_height));

        box.addView(functions(PAYMENT));
        box.addView(functions(CALL_DRIVER));
        box.addView(functions(DRIVER));

        if(isSignature)
            rider.setVisibility(View.GONE);
        else
            rider.setVisibility(View.VISIBLE);

        // The row, separator and plate row stack to exactly rider_size, which is the fixed height
        // given to this bar above.
        rider.addView(box);
        rider.addView(line());
        rider.addView(pelak());

        return rider;
    }

    private View line() {
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, line_height));
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    /**
     * Vehicle row of the rider bar. setPlate runs straight away, so the row shows the
     * make-and-plate line or is hidden. Hiding it does not shrink the bar, whose height is fixed
     * at rider_size.
     */
    private View pelak() {
        plate = new Text(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                plate_height);
        plate.setLayoutParams(params);

        plate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        plate.setSingleLine();
        plate.setTextColor(Color.DKGRAY);
        plate.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        plate.setText(context.model.getRide_0().getPlate());
        plate.setPadding(margin * 2, 0, margin * 2, 0);

        setPlate();

        return plate;
    }

    /**
     * Each cell is a third of dimen[0] wide and row_height high. The icon is half the smaller
     * side: with dimen[0] = 1080 and row_height = 255, size is 255 and the icon is 127. logo_size
     * is written here and read by text(mode) for its top margin, so the label must be built after
     * the icon.
     */
    private View functions(final int mode) {

        int height = row_height;
        int width = (int) (dimen[0] / 3);

        int size = width > height ? height : width;
        logo_size = size / 2;

        RelativeLayout layout = new RelativeLayout(context);
        layout.setId(mode);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                width, height);
        layout.setLayoutParams(p);

        ViewUtil.setBackground(layout, context);

        // The DRIVER cell shows a round photo and a rating badge. The PAYMENT and CALL_DRIVER
        // cells show a plain icon, top-centred and logo_size square.
        if (mode == DRIVER) {
            layout.addView(face(logo_size));
            layout.addView(rating());
        } else {
            View icon = new View(context);
            if (mode == PAYMENT)
                icon.setBackgroundResource(R.mipmap.etebar);
            else
                icon.setBackgroundResource(R.mipmap.call_button);
            RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(
                    logo_size, logo_size);
            pp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            pp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            pp.topMargin = margin;
            icon.setLayoutParams(pp);

            layout.addView(icon);

        }

        layout.addView(text(mode));

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The PAYMENT cell opens the payment dialog. The DRIVER cell has no action.
                if (mode == CALL_DRIVER)
                    callDriver();
                else if (mode == PAYMENT)
                    showPayment();
            }
        });


        return layout;
    }

    /**
     * Rating badge in the top-right of the DRIVER cell. It stays empty until updateRating finds it
     * by RATING_ID. With dimen[0] = 1080 and rider_size = 363, its margins are 36 px right and 12
     * px top.
     */
    private View rating() {
        final Text textView = new Text(context);
        textView.setId(RATING_ID);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            textView.setElevation(5);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = (int) (dimen[0] / 30);
        params.topMargin = rider_size / 30;
        textView.setLayoutParams(params);
        textView.setSingleLine();
        textView.setTextColor(Color.DKGRAY);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);

        return textView;
    }

    /**
     * The number is cached in BackUpActivity.CALL_CENTER_PHONE after the first fetch. A response
     * that arrives after the activity closes is dropped.
     */
    private void callCenter() {
        if (BackUpActivity.CALL_CENTER_PHONE != null)
            call(BackUpActivity.CALL_CENTER_PHONE);
        else
            new Rest(context).getCallCenter(new UserModel(), new RestInterface() {
                @Override
                public void onResponse(String json) {
                    // The phone number is cached in the static field before dialling, so later
                    // calls skip the request.
                    if (!context.isClosed) {
                        BackUpActivity.CALL_CENTER_PHONE = new Gson().fromJson(json, CallCenterModel.class).getCENTER_PHONE();
                        call(BackUpActivity.CALL_CENTER_PHONE);
                    }
                }

                @Override
                public void onError(String error) {
                    // No retry interface is set here, so the error display uses whatever interface
                    // the ProgressView last received. A no-connection callback leaves the screen
                    // unchanged.
                    ErrorUtil.classify(error, progressView);
                }

                @Override
                public void onInternet() {

                }
            });
    }

    /**
     * A null number skips dialling, for example when the call-center response had no number.
     */
    private void call(String phone) {
        if (phone != null)
            CallUtil.call(context, phone);
    }

    /**
     * Dials the first ride's driver. A null number does nothing, and the cell's click simply has
     * no effect.
     */
    private void callDriver() {
        if (context.model.getRide_0().getDriver_cellphone() != null)
            CallUtil.call(context, context.model.getRide_0().getDriver_cellphone());
    }

    /**
     * Cell label. It fills the cell, but a top margin of logo_size + margin pushes it below the
     * icon: 127 + 20 = 147 px at density 3.
     */
    private View text(int mode) {
        Text text = new Text(context);
        text.setId(mode);
        text.setTextColor(Color.DKGRAY);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setSingleLine();

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        p.topMargin = logo_size + margin;
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        switch (mode) {
            case PAYMENT:
                text.setText("پرداخت");
                break;
            case CALL_DRIVER:
                text.setText("تماس با راننده");
                break;
            default:
                // The DRIVER cell falls back to a placeholder when the name is null or empty.
                if (context.model.getRide_0().getDriver_name() != null && !context.model.getRide_0().getDriver_name().equals(""))
                    text.setText(context.model.getRide_0().getDriver_name());
                else
                    text.setText("نام اطلس");
                break;
        }

        text.setLayoutParams(p);

        return text;
    }

    /**
     * Round driver photo, logo_size square and top-centred like the other cells' icons.
     * setDriverImage loads it.
     */
    private View face(int size) {

        final CircleImageView imageView = new CircleImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                size, size);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p.topMargin = margin;
        imageView.setLayoutParams(p);

        setDriverImage(imageView);

        return imageView;
    }

    /**
     * Loads the photo from the link with the given extension appended. On failure it tries the
     * next extension in a fixed chain: .jpeg, then .jpg, then .png, then the placeholder. A link
     * ending ".../p" is therefore tried as p.jpeg, p.jpg and p.png. The catch path follows the
     * same chain for errors thrown while the request is being set up.
     */
    private void setImage(final String type, final CircleImageView imageView) {

        try {
            String url = context.model.getRide_0().getDriver_photo_link() + type;

            // fit() sizes the request to the target view's measured size, and centerCrop fills the
            // circle. The placeholder and error drawable keep the view from showing empty while a
            // request loads or fails.
            Picasso.with(context)
                    .load(url)
                    .placeholder(R.mipmap.rider_location)
                    .error(R.mipmap.rider_location)
                    .fit()
                    .centerCrop()
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            switch (type) {
                                case ".jpeg":
                                    setImage(".jpg", imageView);
                                    break;
                                case ".jpg":
                                    setImage(".png", imageView);
                                    break;
                                case ".png":
                                    imageView.setImageResource(R.mipmap.rider_location);
                                    break;
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            switch (type) {
                case ".jpeg":
                    setImage(".jpg", imageView);
                    break;
                case ".jpg":
                    setImage(".png", imageView);
                    break;
                case ".png":
                    imageView.setImageResource(R.mipmap.rider_location);
                    break;
            }
        }
    }

    /**
     * Tracks the running ride unless it is already delivered or cancelled. It registers the
     * broadcast receiver, then starts a Runnable that runs at once and reposts itself every
     * GPS_RIDE_UPDATE_TIME. Each call registers the receiver again and starts another loop.
     */
    public void startTracking() {

        final DetailModel ride = MultipleUtil.getRunningRide(context);

        if (ride != null && ride.getStatus() != null && (ride.getStatus().equals("delivered") || ride.getStatus().equals("cancelled")))
            return;

        setBroad();

        final Handler handler = new Handler();
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Once the activity is closed, the Runnable neither works nor reposts, which
                    // ends the loop.
                    if (!context.isClosed) {

                        trackIt();
                        // The check reads the DetailModel captured when tracking started. With a
                        // null ride, the first tick calls initRequest.update(10) once and stops.
                        if (ride != null && ride.getStatus() != null && !ride.getStatus().equals("cancelled") && !ride.getStatus().equals("delivered"))
                            handler.postDelayed(this, GPS_RIDE_UPDATE_TIME);
                        else
                            context.initRequest.update(10);

                    }
                }

            }, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the rating panel through the rating button's own toggle, so the tag, labels and rider
     * visibility stay in step. It does nothing when the button is not attached.
     */
    private void showRating() {

        // Only a closed panel is toggled, so later ride updates leave an open panel as it is.
        Text button = (Text) all.findViewById(SIGNA_BUTTON_ID);
        if (button != null && button.getTag() == null)
            switchResid(button);
    }

    private void trackIt() {
        // The flag is set on the activity before subscribing. Repeated ticks and onUpdate calls
        // therefore subscribe to location updates only once.
        if (!context.isNotInitiate) {
            context.isNotInitiate = true;
            context.subscribeLocation();
        }
    }

    private void setBroad() {
        // Routes local broadcasts with the action "REST_O_FCM" to the activity's receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(context.receiver, new IntentFilter("REST_O_FCM"));
    }

    /**
     * Cancels the order. A retry reruns the whole method. On success it hides the progress and
     * reboots the activity; an error or a lost connection switches the ProgressView to the
     * matching state.
     */
    private void cancelRequest() {

        progressView.setInterface(new ProgressView.RetryInterface() {
            @Override
            public void onRetry() {
                cancelRequest();
            }
        });

        // Attaching the left toolbar button's first child may throw. The exception is only logged,
        // and the cancel request still goes out.
        try {
            progressView.setViews(context.initRequest.leftButton.getChildAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressView.showProgress(ProgressView.LOADING);

        // The request uses the order-level tracking code from context.model, not the code of ride
        // 0.
        new Rest(context).cancelRide(UserInstance.getUser(context), new RestInterface() {

            @Override
            public void onResponse(String json) {

                if (!context.isClosed) {
                    progressView.hideProgress();
                    context.reboot();
                }
            }

            @Override
            public void onError(String error) {
                if (!context.isClosed) {
                    progressView.showProgress(ProgressView.ERROR);
                    ErrorUtil.classify(error, progressView);
                }
            }

            @Override
            public void onInternet() {
                if (!context.isClosed)
                    progressView.showProgress(ProgressView.INTERNET);
            }
        }, context.model.getTracking_code());
    }

    /**
     * Picks the header title. No fix yet shows the generic title, and a position summing to 0,
     * such as (0, 0), shows the updating text. A single ride gets a live ETA, while a multi-stop
     * order gets the generic title. The whole chain is skipped when the title view, ride 0 or its
     * status is null.
     */
    private void setDistance() {
        if (context.initRequest.title != null && context.model.getRide_0() != null && context.model.getRide_0().getStatus() != null)
            if (order_location == null)
                context.initRequest.title.setText("وضعیت سفر");
            else if (order_location.getLat() + order_location.getLng() == 0) {
                context.initRequest.title.setText("در حال بروزرسانی ...");
            } else if (!MultipleUtil.isMultiple(context)) {

                getTime(order_location, context.initRequest.title);

            } else {
                context.initRequest.title.setText("وضعیت سفر");
            }
    }

    /**
     * Asks ETADistance for the ETA from the driver to the current leg's end point. For assigned
     * the end point is the sender's position and for pickedup the receiver's. Any other status
     * gets the generic title at once.
     */
    private void getTime(UpdateModel.OrderLocation order_location, final Text title) {

        final LatLng rider = new LatLng(order_location.getLat(), order_location.getLng());

        LatLng end_point = null;

        switch (context.model.getRide_0().getStatus()) {
            case "assigned":
                end_point = new LatLng(Double.valueOf(context.model.getRide_0().getSender_lat()), Double.valueOf(context.model.getRide_0().getSender_lng()));
                break;
            case "pickedup":
                end_point = new LatLng(Double.valueOf(context.model.getRide_0().getReceiver_lat()), Double.valueOf(context.model.getRide_0().getReceiver_lng()));
                break;
        }

        String text = null;
        if (end_point == null) {
            text = "وضعیت سفر";
        } else if (getMode() == null) {
            text = "وضعیت سفر";
        } else {
            final LatLng finalEnd_point = end_point;
            // On this path `text` stays null, so only the callback writes the title, once a result
            // arrives.
            ETADistance.getDistance(context, new LatLng[]{rider, end_point}, new ETADistance.CallBack() {
                @Override
                public void onResult(String text) {
                    SpannableString data = new SpannableString(text);
                    if (title != null)
                        title.setText(data);
                }

                @Override
                public void onError() {
                    // On error the same request is repeated with this same callback after
                    // GPS_RIDE_UPDATE_TIME, while the screen is open.
                    final ETADistance.CallBack callBack = this;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!context.isClosed)
                                ETADistance.getDistance(context, new LatLng[]{rider, finalEnd_point}, callBack);
                        }
                    }, GPS_RIDE_UPDATE_TIME);
                }
            });

        }

        // Only the no-ETA branches set text, so this writes the generic title synchronously, with
        // no request made.
        if (text != null) {
            SpannableString data = new SpannableString(text);
            title.setText(data);
        }
    }

    /**
     * Returns a leg label for assigned and pickedup, with the multi-stop variant for pickedup. It
     * returns null for any other status, which getTime treats as no ETA to show.
     */
    private String getMode() {
        String s = null;
        switch (context.model.getRide_0().getStatus()) {
            case "assigned":
                s = "تا مبدأ";
                break;
            case "pickedup":
                if (MultipleUtil.isMultiple(context))
                    s = "تا مقصد فعلی";
                else
                    s = "تا مقصد";
                break;
        }
        return s;
    }

    @Override
    public void onCancel() {
        if (context.model.getRide_0().getStatus() != null) {
            // Only registered, assigned and arrived_sender allow cancelling. Every other non-null
            // status gets a notice with a back button only, and a null status shows nothing.
            boolean can_cancel = context.model.getRide_0().getStatus().equals("registered") || context.model.getRide_0().getStatus().equals("assigned") || context.model.getRide_0().getStatus().equals("arrived_sender");

            if (can_cancel) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true)
                        .setTitle("لغو درخواست")
                        .setMessage("آیا مطمئن هستید؟")
                        .setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The confirm dialog is dismissed before cancelRequest starts, so
                                // the progress view is not hidden behind it.
                                cancelRequest();
                            }
                        })
                        .setNegativeButton("بازگشت", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                DialogUtil.show(dialog, context);

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true)
                        .setTitle("توجه")
                        .setMessage("در این مرحله نمیتوانید سفارش خود را لغو کنید.")
                        .setNegativeButton("بازگشت", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                DialogUtil.show(dialog, context);
            }

        }
    }

    @Override
    public void onUpdateMap(LocationModel location) {
        // Rejects a null location and any fix with a zero latitude or longitude, so (35.7, 0) is
        // ignored.
        if (location != null && location.getLat() != 0 && location.getLng() != 0) {
            context.mapHelper.updateRiderLocation(location);
            order_location = (new UpdateModel()).new OrderLocation(location.getLat(), location.getLng());
            setDistance();
            // Caches the fix under ride 0's tracking code, where onLocation finds it when called
            // with no data.
            LocationInstance.getInstance().add(context.model.getRide_0().getTracking_code(), new Double[]{location.getLat(), location.getLng()});
        }
    }

    /**
     * Full refresh. The steps run in order because each one reads views the earlier ones attach.
     */
    @Override
    public void onUpdate() {

        context.initRequest.update(10);

        // On a multi-stop order, when the ride named by order_id is delivered but is not the last
        // one, the next ride is fetched and this pass ends. getNextOrder calls onUpdate again with
        // order_id cleared, so that second pass skips this branch.
        if (MultipleUtil.isMultiple(context) && context.order_id != null) {
            DetailModel ride = MultipleUtil.getRide(context, context.order_id);
            if (ride != null && !MultipleUtil.isLast(context, ride) && ride.getStatus() != null && ride.getStatus().equals("delivered")) {
                getNextOrder();
                return;
            }
        }

        // checkViews attaches the rider bar before updateRating looks up RATING_ID and before
        // setPlate writes to the plate row. Without it, both would find nothing on the first pass.
        checkViews();
        updateRating();
        checkSender();
        setText();
        setDistance();
        trackIt();
        setStatuses();
        setPlate();
    }

    /**
     * Shows the make and plate number when both are present and hides the row otherwise. It does
     * nothing before the rider bar is first built, because plate is still null.
     */
    private void setPlate() {
        if (plate != null) {
            if (context.model.getRide_0().getDriver_vehicle_make() != null && context.model.getRide_0().getDriver_plate_number() != null) {
                plate.setText("نوع خودرو: " + context.model.getRide_0().getDriver_vehicle_make() + "    شماره پلاک: " + context.model.getRide_0().getDriver_plate_number());
                plate.setVisibility(View.VISIBLE);
            } else
                plate.setVisibility(View.GONE);
        }
    }

    /**
     * Moves on to the next ride of a multi-stop order. It shows an uncancelable progress dialog,
     * and a retry reruns the whole fetch.
     */
    private void getNextOrder() {

        progressView.setInterface(new ProgressView.RetryInterface() {
            @Override
            public void onRetry() {
                getNextOrder();
            }
        });

        progressView.setMakeUnCancelable(true);
        progressView.showProgress(ProgressView.LOADING);
        progressView.showProgressDialog();

        new Rest(context).getOrder(UserInstance.getUser(context), new RestInterface() {

            @Override
            public void onResponse(String json) {

                progressView.hideProgress();
                progressView.hideProgressDialog();
                progressView.setMakeUnCancelable(false);
                // order_id is cleared before onUpdate runs, so the delivered-ride branch there
                // cannot fetch again in a loop.
                context.order_id = null;
                DetailModel ride = new Gson().fromJson(json, DetailModel.class);
                // The parsed response replaces ride 0, and every later view check reads from that
                // new ride.
                context.model.setRide_0(ride);
                onUpdate();
            }

            @Override
            public void onError(String error) {
                if (!context.isClosed) {
                    progressView.hideProgressDialog();
                    progressView.showProgress(ProgressView.ERROR);
                    ErrorUtil.classify(error, progressView);
                }
            }

            @Override
            public void onInternet() {
                if (!context.isClosed) {
                    progressView.hideProgressDialog();
                    progressView.showProgress(ProgressView.INTERNET);
                }
            }
        }, context.model.getRide_0().getTracking_code());
    }

    /**
     * Redraws the driver badge only when the stored rating differs from the last one shown.
     */
    private void updateRating() {
        float new_rating = RateInstance.getRating(context.model.getTracking_code(), context);

        if (current_rating != new_rating) {
            current_rating = new_rating;

            Text textView = (Text) all.findViewById(RATING_ID);

            if (textView != null) {
                // A stored rating of 0 hides the badge.
                if (current_rating == 0)
                    textView.setVisibility(View.INVISIBLE);
                else {
                    textView.setVisibility(View.VISIBLE);
                    // Rounds half-even to one decimal: 4.25 becomes 4.2 and 4.67 becomes 4.7. A
                    // whole value such as 4.0 matches ".0" and is shown as an integer followed by
                    // two spaces.
                    BigDecimal bigDecimal = new BigDecimal(current_rating).setScale(1, BigDecimal.ROUND_HALF_EVEN);
                    String text = "★ " + bigDecimal.floatValue();
                    if (text.contains(".0"))
                        text = "★ " + bigDecimal.intValue() + "  ";

                    SpannableString spannableString = new SpannableString(text);
                    // Both spans cover only the first character, the star, colouring it and
                    // setting it to 20dp.
                    spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.yellow_star)), 0, text.indexOf("★") + 1, 0);
                    spannableString.setSpan(new AbsoluteSizeSpan(20, true), 0, text.indexOf("★") + 1, 0);
                    textView.setText(spannableString);

                }
            }
        }
    }

    /**
     * Rebuilds the bottom bars from the running ride's status, who pays and the payment method.
     */
    private void checkViews() {

        if (all != null) {
            // Records whether the bar with the add-credit action was chosen on this pass, so the
            // credit check below does not add a second bar.
            boolean isAdded = false;

            DetailModel ride = MultipleUtil.getRunningRide(context);
            // The action bar is always removed first, so the bar added below reflects the current
            // ride.
            if (all.findViewById(FUNCTION_ID) != null)
                all.removeView(all.findViewById(FUNCTION_ID));

            if (ride != null && ride.getStatus() != null && !ride.getStatus().equals("cancelled") && !ride.getStatus().equals("packet_delivered") && !ride.getStatus().equals("delivered")) {
                // Looks up this user's role in the order by its tracking code. The receiver gets
                // different rules below from everyone else.
                int who_am_i = DataInstance.getInstance().whoAmI(context.model.getTracking_code());
                if (who_am_i != DataInstance.RECEIVER) {
                    // && binds tighter than ||. A sender-paid cash ride therefore gets the
                    // add-credit bar, while a sender-paid credit ride gets no bar here and picks
                    // up the text-only bar further down.
                    if (ride.getWho_pays() != null && ride.getWho_pays().equals("receiver") || !context.initRequest.isPayedFromCredit()) {
                        if (all.findViewById(FUNCTION_ID) == null)
                            all.addView(function(true));
                        isAdded = true;
                    }
                } else {
                    // For the receiver, a cash ride not paid by the receiver gets the add-credit
                    // bar. A receiver-paid ride gets the text-only bar with the receiver-pays
                    // label.
                    if (!"receiver".equals(ride.getWho_pays()) && !context.initRequest.isPayedFromCredit()) {
                        if (all.findViewById(FUNCTION_ID) == null)
                            all.addView(function(true));
                        isAdded = true;
                    } else if ("receiver".equals(ride.getWho_pays()))
                        if (all.findViewById(FUNCTION_ID) == null)
                            all.addView(function(false));
                }
            } else
                if (all.findViewById(FUNCTION_ID) != null)
                    all.removeView(all.findViewById(FUNCTION_ID));

            // Any non-cancelled ride paid from credit that has no bar yet gets the text-only bar,
            // delivered states included.
            if (!isAdded)
                if (ride != null && ride.getStatus() != null && !ride.getStatus().equals("cancelled") && context.initRequest.isPayedFromCredit()
                        && all.findViewById(FUNCTION_ID) == null)
                    all.addView(function(false));

            // When the rider bar is missing it is added whatever the status. An existing bar is
            // removed once the ride is delivered.
            if (ride != null && ride.getStatus() != null && !ride.getStatus().equals("cancelled")) {
                if (all.findViewById(RIDER_ID) == null)
                    all.addView(rider());
                else if (ride.getStatus().equals("delivered"))
                    if (all.findViewById(RIDER_ID) != null)
                        all.removeView(all.findViewById(RIDER_ID));

                // Delivered and packet_delivered swap the rider bar for the rating bar. Every
                // other state removes the rating bar and shows the rider bar.
                if (ride.getStatus() != null && (ride.getStatus().equals("delivered") || ride.getStatus().equals("packet_delivered"))) {
                    isSignature = true;
                    if (all.findViewById(SIGNA_ID) == null)
                        all.addView(signature());
                    if (rider != null)
                        rider.setVisibility(View.GONE);
                } else {
                    isSignature = false;
                    if (all.findViewById(SIGNA_ID) != null)
                        all.removeView(all.findViewById(SIGNA_ID));
                    if (rider != null)
                        rider.setVisibility(View.VISIBLE);
                }

            } else {
                if (all.findViewById(RIDER_ID) != null)
                    all.removeView(all.findViewById(RIDER_ID));
            }

            // In the same two states the rating panel opens by itself. showRating leaves an
            // already open panel alone.
            if (ride != null && ride.getStatus() != null && (ride.getStatus().equals("delivered") || ride.getStatus().equals("packet_delivered")))
                showRating();

        }
    }

    /**
     * Rating panel. It fills the space below the top column and stops function_size above the
     * bottom, leaving the rating bar visible.
     */
    private View detail() {
        RelativeLayout box = new RelativeLayout(context);
        box.setId(DETAIL_ID);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        params.bottomMargin = function_size;
        params.addRule(RelativeLayout.BELOW, CARD_VIEW_ID);
        box.setLayoutParams(params);

        box.setBackgroundResource(R.color.status_gray);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            box.setElevation(5);
        // Being clickable, the panel takes taps itself, so views underneath do not receive them.
        box.setClickable(true);
        // the rating on top, the signatures pager filling the rest
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(rate());
        column.addView(signatureBox());
        box.addView(column, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return box;
    }

    /**
     * Rating row with the stars box on the left and the driver photo on the right. The photo is
     * added from a one-time layout listener, because its size depends on the box's measured width.
     * For example, 1080 minus a 648 px box leaves 432 px.
     */
    private View rate() {
        final RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams row_params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        row_params.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.setLayoutParams(row_params);

        final LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        box.setLayoutParams(params);
        box.addView(textRate());

        box.addView(rateGate());
        box.setMinimumWidth((int) (dimen[0] * 3 / 5));
        box.setGravity(Gravity.CENTER_HORIZONTAL);

        // the driver image fills the space left beside the rating box once it is measured
        box.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                box.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int height = box.getHeight();
                int width = (int) (dimen[0] - box.getWidth());
                layout.addView(driver(width, height));
            }
        });

        layout.addView(box);

        return layout;
    }

    /**
     * The photo is a square whose side is the smaller of the two sides, capped at 65dp. Width 432
     * and height 300 give a side of 300 and a margin of 66. At density 3 the cap brings the side
     * to 195, and the margin stays 66.
     */
    private View driver(int width, int height) {
        int size;
        int margin = 0;

        if (width > height) {
            size = height;
            margin = (width - size) / 2;
        } else
            size = width;

        if (size > ViewUtil.toPx(65, context))
            size = ViewUtil.toPx(65, context);

        CircleImageView imageView = new CircleImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                size,
                size
        );
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(margin, 0, margin, 0);
        imageView.setLayoutParams(params);

        imageView.setImageResource(R.mipmap.rider_location);

        setDriverImage(imageView);

        return imageView;
    }

    /**
     * A null or empty link gives the placeholder. Otherwise loading starts the extension chain at
     * .jpeg.
     */
    private void setDriverImage(CircleImageView imageView) {
        if (context.model.getRide_0().getDriver_photo_link() != null && !context.model.getRide_0().getDriver_photo_link().equals(""))
            setImage(".jpeg", imageView);
        else
            imageView.setImageResource(R.mipmap.rider_location);
    }

    /**
     * Adds the five stars in order, so the child at index i is star i + 1, which changeRate relies
     * on.
     */
    private View rateGate() {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                rate_size
        );
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(margin * 3, 0, margin, 0);
        layout.setLayoutParams(params);

        layout.addView(rate(1, layout));
        layout.addView(rate(2, layout));
        layout.addView(rate(3, layout));
        layout.addView(rate(4, layout));
        layout.addView(rate(5, layout));
        return layout;
    }

    /**
     * Builds star number `item`, counting from 1. Stars up to the stored rating are full, and a
     * stored rating of 0 means unrated, so all stars are empty. Cell width is dimen[0] / 8, and
     * the star is capped at row_height. For example, dimen[0] = 1080 gives 135 px cells.
     */
    private View rate(final int item, final LinearLayout layout) {
        int cell_width = (int) (dimen[0] / 8);

        RelativeLayout box = new RelativeLayout(context);
        box.setLayoutParams(new LinearLayout.LayoutParams(
                cell_width,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        // The star never exceeds row_height, and the 1.1 scale enlarges it slightly when drawn.
        int size = cell_width > row_height ? row_height : cell_width;

        View view = new View(context);
        view.setScaleX(1.1f);
        view.setScaleY(1.1f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                size,
                size
        );
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(params);
        if (context.model.getRide_0().getRating() == 0)
            view.setBackgroundResource(R.drawable.start_empty);
        else if (item <= context.model.getRide_0().getRating())
            view.setBackgroundResource(R.drawable.start_full);
        else
            view.setBackgroundResource(R.drawable.start_empty);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once a rating is stored, taps only show a toast and the stars stay fixed.
                if (context.model.getRide_0().getRating() != 0)
                    Toast.makeText(context, "به این سفر امتیاز داده اید", Toast.LENGTH_SHORT).show();
                else {
                    changeRate(layout, item);
                }
            }
        });
        box.addView(view);

        return box;
    }

    /**
     * Fills stars 1 to item and empties the rest; item 3 fills children 0 to 2. It only records
     * the choice in `rating`, and sending waits until switchResid closes the panel.
     */
    private void changeRate(LinearLayout layout, int item) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);

            if (view != null) {
                if (view instanceof RelativeLayout) {
                    int star = i + 1;
                    if (star <= item)
                        ((RelativeLayout) view).getChildAt(0).setBackgroundResource(R.drawable.start_full);
                    else
                        ((RelativeLayout) view).getChildAt(0).setBackgroundResource(R.drawable.start_empty);
                }
            }
        }
        rating = item;
    }

    /**
     * Prompt line above the stars, centred and indented to match the stars row.
     */
    private View textRate() {
        Text rate = new Text(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(margin * 3, margin / 2, margin, margin / 2);
        rate.setLayoutParams(params);

        rate.setSingleLine();
        rate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        rate.setTextColor(Color.DKGRAY);
        rate.setGravity(Gravity.CENTER);
        rate.setText("به این اطلس امتیاز دهید");

        return rate;
    }

    /**
     * Pager area that takes the rest of the column through weight 1. The pager is created after
     * the first layout, because the adapter needs the page size. That size is the shorter side
     * minus the margin: 1080 by 900 with a 20 px margin gives 880.
     */
    private View signatureBox() {
        final RelativeLayout layout = new RelativeLayout(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1);
        layout.setLayoutParams(p);

        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int width = layout.getWidth();
                int height = layout.getHeight();


                ViewPager pager = new ViewPager(context);
                pager.setLayoutParams(new RelativeLayout.LayoutParams(
                        width,
                        height));
                layout.addView(pager);
                if (height > width)
                    pager.setAdapter(new SignatureAdaptor(context, width - margin, createCodes(), dimen, margin, MultipleUtil.isMultiple(context)));
                else
                    pager.setAdapter(new SignatureAdaptor(context, height - margin, createCodes(), dimen, margin, MultipleUtil.isMultiple(context)));
            }
        });

        return layout;
    }

    /**
     * One tracking code per ride, in the order MultipleUtil.getAll returns them.
     */
    private ArrayList<String> createCodes() {
        ArrayList<String> list = new ArrayList<>();
        for (DetailModel ride : MultipleUtil.getAll(context))
            list.add(ride.getTracking_code());
        return list;
    }

    /**
     * Only a payment method of exactly "credit" counts; null means cash. checkViews uses
     * initRequest's own isPayedFromCredit instead of this one.
     */
    private boolean isPayedFromCredit() {
        return context.model.getRide_0().getPayment_method() != null && context.model.getRide_0().getPayment_method().equals("credit");
    }

    /**
     * -1 stands for an unknown price and shows a placeholder label. Any other value is grouped in
     * US style, so 50000 becomes "50,000".
     */
    private String getCash(double price) {
        return price != -1 ? NumberFormat.getInstance(Locale.US).format(price) : "نامشخص";
    }

    /**
     * Sends the picked star only when no rating is stored yet. On success it stores the rating in
     * the model and marks the activity changed. Errors and a lost connection are ignored.
     */
    private void sendRating() {

        if (context.model.getRide_0().getRating() <= 0)
            new Rest(context).sendRating(UserInstance.getUser(context), rating, context.model.getTracking_code(), new RestInterface() {

                @Override
                public void onResponse(String json) {

                    context.model.getRide_0().setRating(rating);
                    context.isChanged = true;
                    Toast.makeText(context, "امتیاز شما با موفقیت ثبت شد", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(String error) {

                }

                @Override
                public void onInternet() {

                }
            });
    }

    /**
     * has_enough_credit is true when the balance covers the price. The action button appears only
     * when the ride is not paid from credit and who_pays is "sender" or "receiver". With enough
     * credit the user can switch to paying from credit. Otherwise the charge screen opens for the
     * shortfall: cost 50000 with balance 20000 asks for 30000.
     */
    private void showPayment() {

        final double user_balance = UserInstance.getUser(context).getBalance();
        final double cost = MultipleUtil.getPrice(context.model);

        final boolean has_enough_credit = user_balance >= cost;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("پرداخت " + getCash(cost) + " تومان, به شیوه " + getPayment() + " ثبت شده است." + getExtra(has_enough_credit))
                .setCancelable(true)
                .setNegativeButton("بازگشت", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // The else belongs to the inner if. A ride without access, or one already paid from
        // credit, gets no positive button at all.
        if (!isPayedFromCredit() && isHaveAccess())
            if (has_enough_credit)
                builder.setPositiveButton("از اعتبار پرداخت میکنم", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sendCashToCredit();
                    }
                });
            else
                builder.setPositiveButton("شارژ اعتبار", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        context.redirectToCharge(cost - user_balance);
                    }
                });
        AlertDialog dialog = builder.create();
        DialogUtil.show(dialog, context);
    }

    /**
     * Switches the current ride to paying from credit. A retry reruns the request.
     */
    private void sendCashToCredit() {

        progressView.setInterface(new ProgressView.RetryInterface() {
            @Override
            public void onRetry() {
                sendCashToCredit();
            }
        });

        progressView.showProgress(ProgressView.LOADING);

        new Rest(context).cashToCredit(UserInstance.getUser(context), context.model.getRide_0().getTracking_code(), new RestInterface() {

            @Override
            public void onResponse(String json) {
                if (!context.isClosed) {
                    context.isChanged = true;
                    // Changes the local model to match the server: credit payment, paid by the
                    // sender. The action bar then shows the deduction text.
                    context.model.getRide_0().setPayment_method("credit");
                    context.model.getRide_0().setWho_pays("sender");
                    setButtonText(false, null);
                    progressView.hideProgress();
                }
            }

            @Override
            public void onError(String error) {
                if (!context.isClosed) {
                    progressView.showProgress(ProgressView.ERROR);
                    ErrorUtil.classify(error, progressView);
                }
            }

            @Override
            public void onInternet() {
                if (!context.isClosed)
                    progressView.showProgress(ProgressView.INTERNET);
            }
        });
    }

    /**
     * Adds the advice sentence under the same condition that adds the positive button, so the
     * message and the dialog's buttons agree.
     */
    private String getExtra(boolean has_enough_credit) {
        return isHaveAccess() && !isPayedFromCredit() ? (has_enough_credit ? "\nشما اعتبار کافی برای پرداخت دارید، میتوانید با اعتبار خود هزینه این سرویس را پرداخت کنید" : "\nشما اعتبار کافی برای پرداخت ندارید، میتوانید با افزایش اعتبار خود هزینه این سرویس را پرداخت کنید") : "";
    }

    /**
     * True only when ride 0 has a status and who_pays is exactly "sender" or "receiver". A null or
     * any other value hides the payment options.
     */
    private boolean isHaveAccess() {
        return (context.model.getRide_0().getStatus() != null && context.model.getRide_0().getWho_pays() != null && context.model.getRide_0().getWho_pays().equals("sender")) || (context.model.getRide_0().getStatus() != null && context.model.getRide_0().getWho_pays() != null && context.model.getRide_0().getWho_pays().equals("receiver"));
    }

    /**
     * Payment-method label: credit when isPayedFromCredit holds, cash otherwise.
     */
    private String getPayment() {
        return isPayedFromCredit() ? "اعتباری" : "نقدی";
    }

    /**
     * A null _button means the existing bar is found by FUNCTION_BUTTON_ID. If that bar is absent,
     * nothing changes. increase false sets text only and attaches no listener, so a reused button
     * keeps any listener it already had.
     */
    private void setButtonText(boolean increase, Text _button) {
        Text button = _button;
        if (button == null)
            button = (Text) all.findViewById(FUNCTION_BUTTON_ID);
        if (button != null) {
            if (!increase) {
                // A receiver-paid ride shows the receiver-pays label. Otherwise the text shows the
                // amount to be deducted, such as "50,000" for a price of 50000.
                if (context.model.getRide_0().getWho_pays() != null && context.model.getRide_0().getWho_pays().equals("receiver")) {
                    button.setText("پرداخت کرایه توسط گیرنده");
                } else
                    button.setText(getCash(MultipleUtil.getPrice(context.model)) + " تومان از اعتبار شما کسر خواهد شد.");
            } else {
                button.setText("افزایش اعتبار");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openCharge();
                    }
                });
            }
        }
    }

    /**
     * locationData holds latitude at index 0 and longitude at index 1. When it is null, the cached
     * LocationInstance position is used first, then the driver coordinates from the model if both
     * are non-zero. Otherwise nothing is drawn.
     */
    @Override
    public void onLocation(String[] locationData) {

        if (locationData == null) {
            Double[] doubles = LocationInstance.getInstance().get(context.model.getRide_0().getTracking_code());
            if (doubles != null && doubles.length == 2)
                locationData = new String[]{String.valueOf(doubles[0]), String.valueOf(doubles[1])};
            else if (context.model.getRide_0().getDriver_lat() != 0 && context.model.getRide_0().getDriver_lng() != 0)
                locationData = new String[]{String.valueOf(context.model.getRide_0().getDriver_lat()), String.valueOf(context.model.getRide_0().getDriver_lng())};
            else
                return;
        }

        // Double.valueOf parses the text, and a malformed string throws NumberFormatException.
        Double lat = Double.valueOf(locationData[0]);
        Double lng = Double.valueOf(locationData[1]);

        if (lat != null && lng != null) {
            LocationModel model = new LocationModel();
            model.setLat(lat);
            model.setLng(lng);
            // Going through onUpdateMap applies its zero filter, moves the marker and caches the
            // fix again under ride 0's tracking code.
            onUpdateMap(model);
        }
    }

}
