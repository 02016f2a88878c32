package ir.telritec.badpa.adaptor;

import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.instance.DataInstance;
import ir.telritec.badpa.instance.RideInstance;
import ir.telritec.badpa.model.HistoryModel;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.service.SocketModel;
import ir.telritec.badpa.service.SocketService;
import ir.telritec.badpa.util.MultipleUtil;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.Text;

/**
 * The two history pages of the main screen: page 1 (the start page, on the right) the orders the
 * user sent, page 0 those sent to the user. Each page is a scrolling list of order items built in
 * code; an item opens its order in RequestActivity. Orders with a driver on the way are subscribed
 * on the socket, and their driver positions (updateModel) are kept by MainActivity and shown on
 * the item.
 */
public class PagerAdaptor extends PagerAdapter {

    private static final String[] TITLES = {"دریافتی", "ارسالی"};
    private static final List<String> STATUS = Arrays.asList("registered", "assigned", "arrived_sender",
            "pickedup", "arrived_receiver", "packet_delivered", "delivered", "cancelled", "notfound");
    private static final String[] STATUS_TEXT = {"ثبت شده", "راننده پیدا شد", "راننده در مبدأ",
            "در حال ارسال", "راننده در مقصد", "در حال بازگشت به مبدأ", "تحویل شده", "لغو شده", "راننده پیدا نشد"};

    private MainActivity context;
    private ScrollView[] pages = new ScrollView[2];
    private LinearLayout[] lists = new LinearLayout[2];
    private int margin;
    private int current;

    public PagerAdaptor(MainActivity context, float[] dimen) {
        this.context = context;
        margin = ViewUtil.toPx(8, context);
        for (int i = 0; i < 2; i++) {
            pages[i] = new ScrollView(context);
            pages[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            lists[i] = new LinearLayout(context);
            lists[i].setOrientation(LinearLayout.VERTICAL);
            // The bottom padding keeps the last item clear of the "new order" bar.
            lists[i].setPadding(0, margin, 0, ViewUtil.toPx(60, context));
            pages[i].addView(lists[i]);
        }
    }

    /**
     * Keeps the history for the rest of the app, fills both pages, subscribes the orders in
     * progress (a driver on the way) and shows the empty view when the page in front has no orders.
     * An order a notification asked for (MainActivity.order_code) is then opened as a tap would.
     */
    public void setList(HistoryModel model) {
        DataInstance.getInstance().setHistory(model);
        ArrayList<DetailModel> send = DataInstance.getInstance().getSend_list();
        ArrayList<DetailModel> receive = DataInstance.getInstance().getReceive_list();
        View asked = null;
        for (int i = 0; i < 2; i++)
            for (DetailModel ride : i == 1 ? send : receive) {
                View item = item(ride);
                lists[i].addView(item);
                ShipmentModel shipment = RideInstance.create(ride);
                if (SocketService.checkModelNormal(shipment))
                    context.connectService(shipment);
                for (DetailModel leg : MultipleUtil.ridesOf(shipment))
                    if (context.order_code != null && context.order_code.equals(leg.getTracking_code()))
                        asked = item;
            }
        context.initMain.showEmpty((current == 1 ? send : receive).isEmpty(), current);
        if (asked != null) {
            context.order_code = null;
            asked.performClick();
        }
    }

    public void removeList() {
        lists[0].removeAllViews();
        lists[1].removeAllViews();
    }

    /**
     * A driver moved: every order of that driver keeps the position and shows it.
     */
    public void updateModel(SocketModel model) {
        for (LinearLayout list : lists)
            for (int i = 0; i < list.getChildCount(); i++) {
                LinearLayout item = (LinearLayout) list.getChildAt(i);
                DetailModel ride = (DetailModel) item.getTag();
                if (model.getMobile_no().equals(ride.getDriver_cellphone())) {
                    context.add(ride.getTracking_code(), model.getLat(), model.getLng());
                    Text text = (Text) item.getChildAt(item.getChildCount() - 1);
                    text.setText("موقعیت راننده: " + model.getLat() + "، " + model.getLng());
                    text.setVisibility(View.VISIBLE);
                }
            }
    }

    /**
     * Lines: tracking code, status, origin, destination, price and, once known, the driver's
     * position (always the last child, updateModel relies on it).
     */
    private View item(final DetailModel ride) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setTag(ride);
        item.setBackgroundResource(R.color.white);
        item.setPadding(margin * 2, margin, margin * 2, margin);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(margin, 0, margin, margin);
        item.setLayoutParams(p);
        int status = STATUS.indexOf(ride.getStatus());
        item.addView(line("کد رهگیری: " + ride.getTracking_code(), Color.BLACK, 14));
        item.addView(line(status < 0 ? "در حال انجام" : STATUS_TEXT[status], context.getResources().getColor(R.color.color1), 13));
        item.addView(line("مبدأ: " + address(ride.getSender_geo()), Color.DKGRAY, 12));
        item.addView(line("مقصد: " + address(ride.getReceiver_geo()), Color.DKGRAY, 12));
        item.addView(line(ViewUtil.getCash(MultipleUtil.getPrice(RideInstance.create(ride))) + " تومان", Color.DKGRAY, 12));
        Text driver = line("", Color.DKGRAY, 12);
        driver.setVisibility(View.GONE);
        item.addView(driver);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShipmentModel model = RideInstance.create(ride);
                context.get(model);
                context.redirect(model, false);
            }
        });
        return item;
    }

    private static String address(AddressListModel.AddressModel geo) {
        return geo != null && geo.getAddress() != null ? geo.getAddress() : "آدرس ثبت نشده";
    }

    private Text line(String value, int color, int size) {
        Text text = new Text(context);
        text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setGravity(Gravity.RIGHT);
        text.setTextColor(color);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        text.setText(value);
        return text;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages[position]);
        return pages[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * The pager calls this with the page in front; setList shows the empty view for it.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        current = position;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
