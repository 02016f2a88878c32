package ir.telritec.badpa.adaptor;

import android.support.v4.view.PagerAdapter;
import android.view.View;

import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.model.HistoryModel;
import ir.telritec.badpa.service.SocketModel;

public class PagerAdaptor extends PagerAdapter {
    private MainActivity context;
    public PagerAdaptor(MainActivity context, float[] dimen) { this.context = context; }
    public void setList(HistoryModel model) {}
    public void removeList() {}
    public void updateModel(SocketModel model) {}
    @Override public int getCount() { return 2; }
    @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
}
