package ir.telritec.badpa.init.panel;

import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;

import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.init.InitPanel;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.shipment.CostModel;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.MultipleUtil;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.Text;

import java.util.ArrayList;

/**
 * The details step (8): each destination's receiver mobile, who pays, how, and a voucher. Each
 * leg is priced by the server (keyed by its index in the activity's price maps) and the total
 * less discounts is shown; "next" sends the order and moves on to finding a driver.
 */
public class SpecificationPanel implements InitPanel.SpecificationPanelInterface {

    private static final String NO_INTERNET = "اتصال به اینترنت برقرار نیست";
    private RequestActivity context;
    private int margin;
    private ArrayList<DetailModel> rides;
    private ArrayList<EditText> phones = new ArrayList<>();
    private RadioButton receiverPays, credit;
    private EditText voucher;
    private Text price, hint;
    /**
     * Answers of an older price round (before a new voucher) are dropped.
     */
    private int round;
    private String pricedVoucher;
    private boolean isSending;

    public SpecificationPanel(RequestActivity context, int margin) {
        this.context = context;
        this.margin = margin;
        MultipleUtil.setBaseRide(context.model);
        rides = MultipleUtil.getAll(context);
    }

    public View getView() {
        LinearLayout box = SelectPanel.card(context, margin);
        for (DetailModel ride : rides) {
            EditText phone = edit("موبایل گیرنده" + (rides.size() > 1 ? " " + (phones.size() + 1) : ""));
            phone.setInputType(InputType.TYPE_CLASS_PHONE);
            phone.setText(ride.getReceiver_cellphone());
            phones.add(phone);
            box.addView(phone);
        }
        DetailModel base = context.model.getRide_0();
        receiverPays = choice(box, "پرداخت توسط فرستنده", "پرداخت توسط گیرنده", "receiver".equals(base.getWho_pays()));
        credit = choice(box, "نقدی", "از اعتبار", "credit".equals(base.getPayment_method()));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        voucher = edit("کد تخفیف");
        voucher.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
        voucher.setText(base.getVoucher_code());
        row.addView(voucher);
        row.addView(SelectPanel.button(context, "اعمال", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPrice();
            }
        }));
        box.addView(row);

        price = SelectPanel.text(context, "");
        box.addView(price);
        hint = SelectPanel.text(context, "");
        hint.setTextColor(Color.RED);
        hint.setVisibility(View.GONE);
        box.addView(hint);
        loadPrice();
        return box;
    }

    private EditText edit(String label) {
        EditText edit = new EditText(context);
        edit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        edit.setHint(label);
        edit.setSingleLine(true);
        ViewUtil.set(edit, context);
        return edit;
    }

    /**
     * Two options side by side; returns the second one.
     */
    private RadioButton choice(LinearLayout box, String first, String second, boolean isSecond) {
        RadioGroup group = new RadioGroup(context);
        group.setOrientation(RadioGroup.HORIZONTAL);
        RadioButton a = new RadioButton(context), b = new RadioButton(context);
        a.setText(first);
        b.setText(second);
        group.addView(a);
        group.addView(b);
        (isSecond ? b : a).setChecked(true);
        box.addView(group);
        return b;
    }

    private String voucherCode() {
        return voucher.getText().toString().trim();
    }

    private void loadPrice() {
        final int current = ++round;
        final String code = voucherCode();
        context.price_is_added = false;
        context.current_price.clear();
        context.current_discount.clear();
        context.current_price_two_ways.clear();
        context.current_discount_two_ways.clear();
        context.current_price_list.clear();
        price.setText("در حال محاسبه هزینه ...");
        hint.setVisibility(View.GONE);
        for (int i = 0; i < rides.size(); i++) {
            final long key = i;
            new Rest(context).getCost(code.isEmpty() ? null : code, UserInstance.getUser(context), rides.get(i), new RestInterface() {
                @Override
                public void onResponse(String response) {
                    if (context.isClosed || current != round)
                        return;
                    CostModel cost = new Gson().fromJson(response, CostModel.class);
                    context.current_price.put(key, cost.getPrice());
                    context.current_discount.put(key, cost.getDiscount());
                    context.current_price_two_ways.put(key, cost.getPrice_two_ways());
                    context.current_discount_two_ways.put(key, cost.getDiscount_two_ways());
                    context.current_price_list.put(key, cost);
                    if (context.current_price.size() == rides.size()) {
                        context.price_is_added = true;
                        pricedVoucher = code;
                        price.setText("هزینه سفر: " + ViewUtil.getCash(context.getCost() - context.getDiscount()) + " تومان");
                    }
                }

                @Override
                public void onError(String error) {
                    if (!context.isClosed && current == round)
                        showError(ErrorUtil.message(error));
                }

                @Override
                public void onInternet() {
                    if (!context.isClosed && current == round)
                        showError(NO_INTERNET);
                }
            });
        }
    }

    private void showError(String text) {
        price.setText("");
        hint.setText(text);
        hint.setVisibility(View.VISIBLE);
    }

    /**
     * Every destination needs its receiver's mobile. A price not yet known for the current voucher
     * is asked for first, and "next" must be pressed again.
     */
    @Override
    public void onNext() {
        if (isSending)
            return;
        for (int i = 0; i < rides.size(); i++) {
            String phone = phones.get(i).getText().toString().trim();
            if (phone.isEmpty()) {
                showError("شماره موبایل گیرنده را وارد کنید.");
                return;
            }
            rides.get(i).setReceiver_cellphone(phone);
        }
        DetailModel base = context.model.getRide_0();
        base.setWho_pays(receiverPays.isChecked() ? "receiver" : "sender");
        base.setPayment_method(credit.isChecked() ? "credit" : "cash");
        base.setVoucher_code(voucherCode().isEmpty() ? null : voucherCode());
        if (!context.price_is_added || !voucherCode().equals(pricedVoucher))
            loadPrice();
        else
            send();
    }

    /**
     * The server's answer brings each ride's tracking code, status and price, in the order sent.
     */
    private void send() {
        isSending = true;
        hint.setVisibility(View.GONE);
        context.progressView.showProgressDialog();
        new Rest(context).addRequest(context.model, UserInstance.getUser(context), new RestInterface() {
            @Override
            public void onResponse(String response) {
                isSending = false;
                if (context.isClosed)
                    return;
                context.progressView.hideProgressDialog();
                ShipmentModel added = new Gson().fromJson(response, ShipmentModel.class);
                ArrayList<DetailModel> sent = new ArrayList<>();
                sent.add(added.getRide_0());
                if (added.getRide_0().getRides() != null)
                    sent.addAll(added.getRide_0().getRides());
                context.model.setTracking_code(added.getTracking_code());
                for (int i = 0; i < rides.size() && i < sent.size(); i++) {
                    rides.get(i).setTracking_code(sent.get(i).getTracking_code());
                    rides.get(i).setStatus(sent.get(i).getStatus());
                    rides.get(i).setPrice(sent.get(i).getPrice());
                    rides.get(i).setDiscount(sent.get(i).getDiscount());
                }
                context.requestAdded = true;
                context.isChanged = true;
                context.initRequest.setView(9);
            }

            @Override
            public void onError(String error) {
                isSending = false;
                if (!context.isClosed) {
                    context.progressView.hideProgressDialog();
                    showError(ErrorUtil.message(error));
                }
            }

            @Override
            public void onInternet() {
                isSending = false;
                if (!context.isClosed) {
                    context.progressView.hideProgressDialog();
                    showError(NO_INTERNET);
                }
            }
        });
    }
}
