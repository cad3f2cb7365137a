/*
 * Tests BizAccountActivity's list of businesses against the test backend. Each test opens the list
 * through openList, which logs in, starts the activity and waits for the expected rows. Tests then
 * read row view types and swipe-menu items, tap rows or menu items, and wait for toasts or for row
 * changes that socket events bring. Judging by the listShowsStateOfEachBusiness comment and the
 * start and stop tests, starting a business turns its row type from 2 to 6 and stopping turns it
 * back. SocketIOService caches one socket per host, which is why @Before drops it.
 */
package io.pelmevex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import io.pelmevex.android.services.BizService;
import io.pelmevex.android.services.SocketIOService;
import io.pelmevex.android.services.UserService;
import io.socket.client.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BizAccountActivityTest {

    /**
     * Without this, listeners that a previous test's activity registered on the cached socket
     * would stay on it into this test.
     */
    @Before
    public void forgetListSocket() {
        // The socket and its listeners are cached per host across activities.
        SocketIOService.disconnect("accounts.service.example", "/biz/socket.io", "/bizz");
    }

    /** Logs in, opens the list and waits until its rows are laid out. */
    static BizAccountActivity openList(String email, int rows) throws Exception {
        TestSupport.login(email, "secret1");
        BizAccountActivity activity = Robolectric.setupActivity(BizAccountActivity.class);
        ListView list = activity.findViewById(R.id.list_accounts);
        // The rows must be counted and, for a non-empty list, at least one child laid out, because
        // tapMenuItem and getChildAt need real child views. An empty list needs only its adapter.
        TestSupport.await("list of " + email, () -> list.getAdapter() != null
                && list.getAdapter().getCount() == rows && (rows == 0 || list.getChildCount() > 0));
        return activity;
    }

    static SwipeMenuListView list(BizAccountActivity activity) {
        return activity.findViewById(R.id.list_accounts);
    }

    static void tapMenuItem(BizAccountActivity activity, int position, int index) {
        SwipeMenuListView list = list(activity);
        list.smoothOpenMenu(position);
        ((SwipeMenuLayout) list.getChildAt(position - list.getFirstVisiblePosition())).getMenuView().getChildAt(index).performClick();
    }

    @Test
    public void listShowsStateOfEachBusiness() throws Exception {
        BizAccountActivity activity = openList("state@example.com", 4);
        SwipeMenuListView list = list(activity);
        // staterun admin running, statestop admin stopped, stateclub member running, statelocked admin running
        int[] types = new int[4], menuItems = new int[4];
        for (int i = 0; i < 4; i++) {
            types[i] = list.getAdapter().getItemViewType(i);
            menuItems[i] = ((SwipeMenuLayout) list.getChildAt(i)).getMenuView().getChildCount();
        }
        // Admin rows get three swipe items, while the member's running row gets one.
        assertArrayEquals(new int[] {6, 2, 4, 6}, types);
        assertArrayEquals(new int[] {3, 3, 1, 3}, menuItems);
        // Only the last row is locked, and its reason is 2.
        assertEquals(2, ((BizAccountActivity.RowItem) list.getItemAtPosition(3)).getLockReason().intValue());
        // The number is not verified: the mobile screen is prompted.
        assertEquals(UserMobileNumber.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyListOpensCreate() throws Exception {
        // A user with no businesses is sent straight to CreateBizActivity.
        BizAccountActivity activity = openList("stateempty@example.com", 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateBizActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void lockedRowShowsWhyOpenRowOpensHome() throws Exception {
        BizAccountActivity activity = openList("rows@example.com", 2);
        // The locked row shows a toast and opens nothing.
        shadowOf(list(activity)).performItemClick(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You haven't verified your email"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The open row passes its code and name to BizAccountActivity's home screen.
        shadowOf(list(activity)).performItemClick(1);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(BizHomeView.class.getName(), home.getComponent().getClassName());
        assertEquals("rowsopen", home.getStringExtra("biz_code"));
        assertEquals("Rows Open", home.getStringExtra("biz_name"));
    }

    @Test
    public void startBelowTheFoldFollowsTheSocketEvent() throws Exception {
        // Fourteen rows push row 13 below the fold. It has to be scrolled into view before its
        // menu can be tapped.
        BizAccountActivity activity = openList("power@example.com", 14);
        SwipeMenuListView list = list(activity);
        assertEquals(2, list.getAdapter().getItemViewType(13));
        list.setSelection(13);
        TestSupport.await("scrolled to the last row", () -> list.getFirstVisiblePosition() > 0
                && list.getLastVisiblePosition() == 13);
        tapMenuItem(activity, 13, 1);
        // Menu item 1 is start here. The row's type only changes when the socket event arrives, so
        // the test polls for it.
        TestSupport.await("started event", () -> list.getAdapter().getItemViewType(13) == 6);
        assertEquals("Successfully started Power Long 13", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopenedListFollowsTheSocketEvents() throws Exception {
        BizAccountActivity first = openList("poweragain@example.com", 1);
        tapMenuItem(first, 0, 1);
        TestSupport.await("started on the first list", () -> list(first).getAdapter().getItemViewType(0) == 6);
        // The first list is finished while the socket stays cached. The reopened list, not the
        // finished one, must then get the stop event.
        first.finish();

        BizAccountActivity again = openList("poweragain@example.com", 1);
        tapMenuItem(again, 0, 1);
        TestSupport.await("stopped on the reopened list", () -> list(again).getAdapter().getItemViewType(0) == 2);
        assertEquals("Successfully stopped Power Again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAfterYesRemovesTheRow() throws Exception {
        BizAccountActivity activity = openList("removal@example.com", 1);
        // Menu item 2 is delete. It asks for confirmation, and the row only goes after Yes.
        tapMenuItem(activity, 0, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await("row deleted", () -> list(activity).getAdapter().getCount() == 0);
        assertEquals("Deleted Removal Shop", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unjoinRemovesMembersRowUnlessItFails() throws Exception {
        BizAccountActivity activity = openList("member@example.com", 2);
        // Leaving memberbar directly makes the row's own unjoin fail on the backend. The refused
        // row must stay, so the count remains 2.
        BizService.unjoinBiz("memberbar"); // left on another device meanwhile
        tapMenuItem(activity, 1, 0);
        TestSupport.await("unjoin refused", () -> "Not a member of memberbar".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list(activity).getAdapter().getCount());

        tapMenuItem(activity, 0, 0);
        TestSupport.await("row removed", () -> list(activity).getAdapter().getCount() == 1);
        assertEquals("Unjoined Member Club", ShadowToast.getTextOfLatestToast());
        // The successful unjoin also leaves the user's own business list empty.
        assertEquals(0, UserService.getUserDetails().bizz.length);
    }

    @Test
    public void socketUrlMayNameItsPort() {
        // A host with an explicit port must still connect, and disconnect must accept the same
        // host string.
        Socket socket = SocketIOService.connect("accounts.service.example:443", "/biz/socket.io", "/bizz");
        TestSupport.await("socket connected", socket::connected);
        SocketIOService.disconnect("accounts.service.example:443", "/biz/socket.io", "/bizz");
    }
}
