/*
 * Pages through delivery signatures, one page per entry in codes, each page built when the pager
 * asks for it. instantiateItem makes a picture frame and a name line that starts with a waiting
 * message, adds the page, and calls load for that code. The anonymous RestInterface in load then
 * fills the name line and, when a link is present, has Picasso load the picture into the frame. A
 * page is built fresh on every instantiateItem, so a page the pager destroyed and builds again
 * requests its signature again. Each callback does nothing once the hosting RequestActivity
 * reports isClosed.
 */
package ir.telritec.badpa.adaptor;

import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.view.Text;

import java.util.ArrayList;

/**
 * The receivers' signatures after delivery: one page per tracking code with the signature picture
 * (size x size) and the receiver's name, loaded through Rest.getSignature when the page is built.
 */
public class SignatureAdaptor extends PagerAdapter {

    private final RequestActivity context;
    private final int size, margin;
    private final ArrayList<String> codes;
    private final boolean isMultiple;

    public SignatureAdaptor(RequestActivity context, int size, ArrayList<String> codes, float[] dimen, int margin, boolean isMultiple) {
        this.context = context;
        this.size = size;
        this.codes = codes;
        this.margin = margin;
        this.isMultiple = isMultiple;
    }

    @Override
    public int getCount() {
        return codes.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        page.setPadding(margin / 2, margin / 2, margin / 2, margin / 2);

        ImageView image = new ImageView(context);
        // The picture is size wide and three margins shorter than size; for example, size 300 and
        // margin 20 give a frame 300 wide and 240 high, with the name line below it.
        image.setLayoutParams(new LinearLayout.LayoutParams(size, size - margin * 3));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundResource(R.color.white);

        Text name = new Text(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        name.setTextColor(Color.WHITE);
        name.setGravity(Gravity.CENTER);
        // Kept to one line, so a long receiver name cannot make the page taller.
        name.setSingleLine();
        name.setText("در حال دریافت امضا ...");

        page.addView(image);
        page.addView(name);
        container.addView(page);
        // With several destinations the prefix numbers the pages from 1, so position 0 gets "مقصد
        // 1: ", and every message written later for that page keeps it.
        load(codes.get(position), image, name, isMultiple ? "مقصد " + (position + 1) + ": " : "");
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private void load(String code, final ImageView image, final Text name, final String prefix) {
        new Rest(context).getSignature(code, new RestInterface() {
            @Override
            public void onResponse(String json) {
                // The answer can arrive after the activity has closed; the activity's isClosed
                // flag, not the page, decides whether the views are touched.
                if (context.isClosed)
                    return;
                // Gson fills the two private fields by name, so the JSON keys must be
                // receiver_name and picture_link.
                Signature signature = new Gson().fromJson(json, Signature.class);
                // A missing name leaves only the prefix and the receiver label.
                name.setText(prefix + "تحویل گیرنده: " + (signature.receiver_name == null ? "" : signature.receiver_name));
                // With no link, or an empty one, the frame stays white and Picasso is not called.
                if (signature.picture_link != null && !signature.picture_link.isEmpty())
                    Picasso.with(context).load(signature.picture_link).into(image);
            }

            @Override
            public void onError(String error) {
                if (!context.isClosed)
                    name.setText(prefix + "امضایی ثبت نشده است");
            }

            @Override
            public void onInternet() {
                if (!context.isClosed)
                    name.setText(prefix + "اتصال به اینترنت برقرار نیست");
            }
        });
    }

    /**
     * The answer of Rest.getSignature.
     */
    private static class Signature {
        private String receiver_name;
        private String picture_link;
    }
}
