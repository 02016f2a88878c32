/*
 * Builds the body of AddressActivity and fills it from the server. getView creates the toolbar,
 * the scrolling list and the progress overlay, and it must run before setData, because setData and
 * the callbacks use list and progressView. setData uses recent to choose between bookmarks and
 * recent addresses and asks Rest.getAddresses. onResponse rebuilds the list from scratch with one
 * BookmarkView per address. A tap on a row passes that address back to the activity, and the
 * pencil, shown only on bookmarks, goes to edit. The callbacks do nothing once the activity is
 * finishing.
 */
package ir.telritec.badpa.init;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.AddressActivity;
import ir.telritec.badpa.activity.SelectActivity;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.AppButton;
import ir.telritec.badpa.view.BookmarkView;
import ir.telritec.badpa.view.ProgressView;

/**
 * Builds the address screen. It lists the bookmarks, or with recent set the recent addresses
 * of the user's orders; the type only names the screen (0 from the drawer, else picking a point
 * for a request). Tapping an address hands it to AddressActivity.sendResult. The toolbar's plus
 * and a bookmark's pencil open SelectActivity for a result, after which the activity reloads.
 */
public class InitAddress implements RestInterface, ProgressView.RetryInterface {
    /**
     * Public; setData sets it to the opposite of recent, and onResponse reads it to decide whether
     * rows get an edit pencil.
     */
    public boolean isFaved;
    private AddressActivity context;
    private boolean recent;
    private String title;
    private LinearLayout list;
    private ProgressView progressView;

    /**
     * The title is chosen in order: recent comes first, then type 0 gives the drawer title and any
     * other type the picking one; for example, recent false with type 2 gives "انتخاب آدرس".
     */
    public InitAddress(AddressActivity context, int type, String action, boolean recent) {
        this.context = context;
        this.recent = recent;
        title = recent ? "آدرس های اخیر" : type == 0 ? "آدرس های من" : "انتخاب آدرس";
    }

    public View getView() {
        RelativeLayout root = new RelativeLayout(context);
        root.setBackgroundResource(R.color.white);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout toolbar = ViewUtil.toolbar(context, title);
        // The plus button is added only for the bookmark list, since the recent list is not edited
        // here.
        if (!recent) {
            int size = ViewUtil.toolbarSize(context);
            AppButton add = new AppButton(context);
            // The button is a square as tall as the toolbar.
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(size, size);
            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            add.setLayoutParams(p);
            add.setResource(R.mipmap.add_white);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit(null);
                }
            });
            toolbar.addView(add);
        }
        column.addView(toolbar);
        ScrollView scroll = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        column.addView(scroll);
        root.addView(column);
        // The overlay is tied to root, and its retry comes back to onRetry in this class.
        progressView = new ProgressView(context, root, Utils.getDimen(context), ViewUtil.toolbarSize(context));
        progressView.setInterface(this);
        return root;
    }

    /**
     * Loads the list; which list follows from recent each time, whatever isFaved was.
     */
    public void setData() {
        isFaved = !recent;
        progressView.showProgress(ProgressView.LOADING);
        // isFaved is passed as the kind of list to fetch: true asks for bookmarks, false for
        // recent addresses.
        new Rest(context).getAddresses(UserInstance.getUser(context), this, isFaved);
    }

    @Override
    public void onRetry() {
        setData();
    }

    @Override
    public void onResponse(String response) {
        // There is no closed flag of its own here; a finishing activity stops the answer before
        // any view changes.
        if (context.isFinishing())
            return;
        progressView.hideProgress();
        // Old rows are removed first, so a reload after SelectActivity returns does not duplicate
        // addresses.
        list.removeAllViews();
        AddressListModel model = new Gson().fromJson(response, AddressListModel.class);
        // A null body, a missing array and an empty one all end in the same "no address" label,
        // with no retry offered.
        if (model == null || model.getAddresses() == null || model.getAddresses().length == 0) {
            list.addView(ViewUtil.label(context, "آدرسی ثبت نشده است", 14));
            return;
        }
        for (final AddressListModel.AddressModel address : model.getAddresses()) {
            BookmarkView view = new BookmarkView(context, address);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each listener captures its own final address, so a tap sends the address of
                    // that row.
                    context.sendResult(address);
                }
            });
            // recent addresses have no id to edit
            if (isFaved)
                view.edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        edit(address);
                    }
                });
            else
                view.edit.setVisibility(View.GONE);
            list.addView(view);
        }
    }

    @Override
    public void onError(String error) {
        if (!context.isFinishing()) {
            progressView.showProgress(ProgressView.ERROR);
            ErrorUtil.classify(error, progressView);
        }
    }

    @Override
    public void onInternet() {
        if (!context.isFinishing())
            progressView.showProgress(ProgressView.INTERNET);
    }

    /**
     * A null address adds a new bookmark, else the address goes to SelectActivity as JSON in the
     * intent action.
     */
    private void edit(AddressListModel.AddressModel address) {
        Intent intent = new Intent(context, SelectActivity.class);
        if (address != null)
            intent.setAction(new Gson().toJson(address));
        // Request code 1 is what AddressActivity gets back when SelectActivity finishes.
        context.startActivityForResult(intent, 1);
    }
}
