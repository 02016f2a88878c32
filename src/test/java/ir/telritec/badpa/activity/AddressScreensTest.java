/*
 * Tests saving bookmarks in SelectActivity and listing, editing and picking them in
 * AddressActivity, using AccountScreensTest's helpers. save is the shared path: it opens the
 * select screen, moves its map camera to fix the position, fills title and street, saves, waits
 * for the screen to finish and checks RESULT_OK. Bookmarks saved this way are read back from
 * StandIn when the list screen loads. Because Robolectric does not run started activities, the
 * edit test runs the requested SelectActivity itself and hands its result back to the list.
 */
package ir.telritec.badpa.activity;

import static ir.telritec.badpa.activity.AccountScreensTest.edit;
import static ir.telritec.badpa.activity.AccountScreensTest.open;
import static ir.telritec.badpa.activity.AccountScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import ir.telritec.badpa.StandIn;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.view.BookmarkView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AddressScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIn.start();
    }

    /** Fills and saves SelectActivity; returns it once it has finished. */
    private static SelectActivity save(Intent intent, String title, double lat) {
        // The map camera's target is the position that gets saved: the pick test reads back the
        // same latitude given here, with longitude fixed at 51.4.
        SelectActivity activity = open(SelectActivity.class, intent);
        ((MapView) AccountScreensTest.views(activity.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof MapView).findFirst().get()).getMap().moveCamera(new LatLng(lat, 51.4));
        edit(activity, 0).setText(title);
        // The street is "خیابان " plus the title, so a row can be found by either text; text()
        // matches substrings, so a title also matches its own street line.
        edit(activity, 1).setText("خیابان " + title);
        text(activity, "ذخیره").performClick();
        StandIn.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return activity;
    }

    private static BookmarkView row(Activity activity, String title) {
        // A row's BookmarkView is the grandparent of its text view; the cast fails if the row
        // layout nests differently.
        return (BookmarkView) text(activity, title).getParent().getParent();
    }

    @Test
    public void selectRefusesEmptyTitle() {
        StandIn.signIn(app, "09120000701", "Ali");
        SelectActivity activity = open(SelectActivity.class, new Intent());
        text(activity, "ذخیره").performClick();
        assertNotNull(edit(activity, 0).getError());
        // An empty title leaves the screen open and starts no loading, so nothing is sent.
        assertFalse(activity.isFinishing());
        assertNull(text(activity, "در حال دریافت"));
    }

    @Test
    public void addedBookmarksAreListedAndAnEditShowsItsNewTitle() {
        StandIn.signIn(app, "09120000702", "Sara");
        save(new Intent(), "خانه", 35.71);
        save(new Intent(), "محل کار", 35.75);

        AddressActivity list = open(AddressActivity.class, new Intent());
        StandIn.await(() -> text(list, "محل کار") != null);
        assertNotNull(text(list, "خیابان خانه"));

        // The row's edit button starts SelectActivity for a result. Its intent is copied and
        // driven through save, then RESULT_OK is handed back, which makes the list reload and show
        // the new title in place of the old one.
        row(list, "محل کار").edit.performClick();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(SelectActivity.class.getName(), request.intent.getComponent().getClassName());
        save(new Intent(request.intent), "دفتر", 35.76);
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);
        StandIn.await(() -> text(list, "دفتر") != null);
        assertNull(text(list, "محل کار"));
        assertNotNull(text(list, "خانه"));
    }

    @Test
    public void tappingAnAddressReturnsItAsTheResultAction() {
        StandIn.signIn(app, "09120000703", "Nima");
        save(new Intent(), "خانه", 35.71);
        AddressActivity list = open(AddressActivity.class, new Intent());
        StandIn.await(() -> text(list, "خیابان خانه") != null);

        row(list, "خیابان خانه").performClick();
        Intent result = shadowOf(list).getResultIntent();
        // The chosen address comes back as JSON in the result's action, parsed with Gson.
        AddressListModel.AddressModel address = new Gson().fromJson(result.getAction(), AddressListModel.AddressModel.class);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("خانه", address.getTitle());
        // Matches the latitude the camera was moved to in save.
        assertEquals(35.71, address.getLat(), 1e-9);
    }
}
