package ir.telritec.badpa.adaptor;

import android.support.v4.view.PagerAdapter;
import android.view.View;

import ir.telritec.badpa.activity.RequestActivity;

import java.util.ArrayList;

public class SignatureAdaptor extends PagerAdapter {
    public SignatureAdaptor(RequestActivity context, int size, ArrayList<String> codes, float[] dimen, int margin, boolean isMultiple) {}
    @Override public int getCount() { return 0; }
    @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
}
