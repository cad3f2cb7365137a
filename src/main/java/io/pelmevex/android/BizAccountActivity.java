/*
 * Shows the user's business accounts in a swipeable list and lets them open, start, stop, delete
 * or leave each one, create new ones and reach the payments screen. onCreate fetches user details
 * on a background task, builds one RowItem per account and wires the list's click, long-click and
 * swipe-menu listeners, while a registered create callback appends rows later. Start, stop and
 * delete requests run on AsyncTasks and leave the row pending (red text, menu items 1 and 2
 * disabled) until a socket event reports the outcome. A row's view type packs two flags, owner and
 * running, which both the menu creator and RowItem read.
 */
package io.pelmevex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import io.pelmevex.android.models.BizInfo;
import io.pelmevex.android.models.OutStandingInvoice;
import io.pelmevex.android.models.UserInfo;
import io.pelmevex.android.services.BillingService;
import io.pelmevex.android.services.BizService;
import io.pelmevex.android.services.FirebaseService;
import io.pelmevex.android.services.SocketIOService;
import io.pelmevex.android.services.UserService;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BizAccountActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds, passed to Thread.sleep before the start/stop and delete requests are
     * sent.
     */
    private static final long ACTION_SLEEP_TIME = 1000L;
    /**
     * Bit positions inside a row's view type: bit 1 holds the owner flag and bit 2 the running
     * flag, so an owned, running account gets type 2 | 4 = 6 and a joined, stopped one gets 0.
     */
    private static final int ITEM_TYPE_OWNER_SHIFT = 1;
    private static final int ITEM_TYPE_STATUS_SHIFT = 2;

	/**
	 * Context for the adapter, colour lookups and toasts inside anonymous classes, where "this"
	 * would mean the inner object.
	 */
	private final Activity mContext = this;
	/**
	 * Assigned only when the user-details task finishes; until then it is null, and
	 * handleBizCreateOption's NOT_DONE branch reads its count.
	 */
	private SwipeMenuListView swipeMenuListView;
	private AccountListAdapter accountListAdapter;
    private HashMap<String, Integer> codePositionMap = new HashMap<>();
    /**
     * Accounts from the last user-details response; passed to the Firebase token sync.
     */
    private BizInfo[] mBizAccnts;

    enum VerificationStatus {
        USER_VERIFICATION_STATUS_NOT_OBTAINED,
        USER_VERIFICATION_DONE,
        USER_VERIFICATION_NOT_DONE
    }

    /**
     * Stays NOT_OBTAINED until the user-details request returns a user with a non-null biz array.
     */
    VerificationStatus emailVerficationStatus = VerificationStatus.USER_VERIFICATION_STATUS_NOT_OBTAINED;
    /**
     * Set when the create option is tapped before the status is known, so onCreate's task can
     * replay the tap once.
     */
    boolean bizCreateOptionClicked = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_biz_account, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void launchBizCreateView() {
        Intent intent = new Intent(this, CreateBizActivity.class);
        startActivity(intent);
    }

    /**
     * Decides whether the create screen may open. A verified email always allows it; an unverified
     * one allows it only while the list is empty, so a first server needs no verification; an
     * unknown status queues the tap.
     */
    private void handleBizCreateOption() {
        switch (emailVerficationStatus) {
            case USER_VERIFICATION_STATUS_NOT_OBTAINED:
                    Toast.makeText(this, "Please wait, checking your email verification status", Toast.LENGTH_SHORT).show();
                    bizCreateOptionClicked = true;
                break;
            case USER_VERIFICATION_DONE:
                    launchBizCreateView();
                break;
            case USER_VERIFICATION_NOT_DONE:
                    // The break inside the if leaves the switch, so the toast below runs only when
                    // the list already has rows.
                    if (swipeMenuListView.getCount() == 0) {
                        launchBizCreateView();
                        break;
                    }
                    Toast.makeText(this, "You have to verifiy your email address before creating another server."
                        +"\n" + "Kindly check your email.",
                        Toast.LENGTH_SHORT).show();
            // After the toast, control falls through into default, which only breaks.
            default:
                break;
            }
    }

	/**
	 * Every item is reported as handled by returning true, including unknown ids.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.id.action_add_biz_account:
                handleBizCreateOption();
				break;
			case R.id.action_payments:
				launchPaymentsActivity();
				break;
		}
		return true;
	}

    /**
     * Opens the home screen for one account, passing its code and name as extras. The shared
     * socket connection is closed first; later actions on this screen reconnect through
     * getSocketIOConnection.
     */
    private void launchBizHomeView(String biz_code, String biz_name) {
        Intent intent = new Intent(this, BizHomeView.class);
        intent.putExtra("biz_code", biz_code);
        intent.putExtra("biz_name", biz_name);
        SocketIOService.close(
                Constants.centralServer,
                Constants.bizz_io_sock_path,
                Constants.bizz_io_sock_ns
        );
        startActivity(intent);
    }

	private void launchPaymentsActivity() {
		Intent intent = new Intent(this, BizPaymentsActivity.class);
		startActivity(intent);
	}

    /**
     * A lock reason of 1 selects the email-verification text; any other value shows the
     * pending-payment text. Callers invoke this only for reasons above 0.
     */
    private void displayLockMessage(Integer lockReason) {
        Toast.makeText(this, ((lockReason.intValue() == 1)
                        ? "You haven't verified your email address. You can access your account immediately after you verify."
                        : "You have a pending payment to be made towards this account. You can access your account immediately after payment is done."),
                       Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the billing service for outstanding invoices and offers to open the payments screen if
     * any exist. The request is skipped while the stored timestamp is not older than the threshold
     * given to isOlderThan.
     */
    private void checkPayments() {
        final Context context = this;
        final TsCheckJSON paymentsTs = new TsCheckJSON(this, Constants.paymentsTsFile);
        if (!paymentsTs.isOlderThan(86400L)) return;
        // The fetch runs on a background thread; onPostExecute runs on the main thread, where the
        // dialog can be built.
        new AsyncTask<String, Void, OutStandingInvoice[]>() {
             @Override protected OutStandingInvoice[] doInBackground(String... params) {
                 return BillingService.getOutStandingInvoices();
             }
             @Override protected void onPostExecute(OutStandingInvoice[] result) {
                 // The timestamp is renewed before the result is checked, so an empty or null
                 // result also postpones the next check.
                 paymentsTs.setTs(new Date());
                 if (result == null || result.length <= 0) return;
                 AlertDialog.Builder builder;
                 // The Material alert theme exists from Lollipop on; older releases use the
                 // default dialog theme.
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                     builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
                 } else {
                     builder = new AlertDialog.Builder(context);
                 }
                 builder.setTitle("Payments")
                         .setMessage("You have some outstanding payments, do you want to pay now?")
                         .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                 launchPaymentsActivity();
                             }
                         })
                         .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                             // Declining only closes the dialog; the check is not repeated until
                             // the timestamp ages past the threshold again.
                             public void onClick(DialogInterface dialog, int which) {}
                         }).setIcon(R.drawable.ic_rupee_indian_white).show();
             }

         }.execute("");
    }

    /**
     * Starts the payment check, then the user-details task, then registers the create callback.
     * The mobile-prompt timestamp is read now, before the task starts, and written only if the
     * prompt is shown.
     */
    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_biz_account);
		final ViewGroup biz_account_view = findViewById(android.R.id.content)
				.findViewById(R.id.content_biz_account);
        final TsCheckJSON mobileTs = new TsCheckJSON(this, Constants.mobileNumTsFile);
        final boolean mobile_alert_date_expired = mobileTs.isOlderThan(43200L);
        checkPayments();
        // User details load off the main thread; everything in onPostExecute touches views.
        new AsyncTask<String, Void, UserInfo>() {
            @Override protected UserInfo doInBackground(String... params) {
                return UserService.getUserDetails();
            }
            @Override protected void onPostExecute(final UserInfo userInfo) {
                // The list view is stored on the activity before the null check, so
                // handleBizCreateOption can read its count even when no details came back.
                final SwipeMenuListView swipeMenuListView = biz_account_view.findViewById(R.id.list_accounts);
                BizAccountActivity.this.swipeMenuListView = swipeMenuListView;
        		final ArrayList<AccountListAdapter.RowItem> rowItems = new ArrayList<>();
                // The spinner is hidden whatever the result; a null user or null biz array leaves
                // the list empty and the status NOT_OBTAINED.
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                if (userInfo == null || userInfo.bizz == null) return;
                BizAccountActivity.this.emailVerficationStatus =
                        (userInfo.emailVerified ? VerificationStatus.USER_VERIFICATION_DONE : VerificationStatus.USER_VERIFICATION_NOT_DONE);
                int i=0;
                for (; i < userInfo.bizz.length; i++) {
                    final BizInfo bInfo = userInfo.bizz[i];
                    // Each RowItem packs the account's owner and running flags into its view type;
                    // rows keep the server's order.
                    RowItem rowItem = new RowItem(bInfo);
        			rowItems.add(i, rowItem);
                }
                BizAccountActivity.this.mBizAccnts = userInfo.bizz;
        		// The adapter and the swipe-menu listener share this same rowItems list.
        		BizAccountActivity.this.accountListAdapter = new AccountListAdapter(mContext, rowItems);
        		swipeMenuListView.setAdapter(accountListAdapter);
                swipeMenuListView.setMenuCreator(BizAccountActivity.this.getSwipeMenuCreator());
                swipeMenuListView.setOnMenuItemClickListener(BizAccountActivity.this
                        .getSwipeMenuItemClickListener(swipeMenuListView, accountListAdapter, rowItems));
        		swipeMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        			@Override
        			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        				// A locked account shows its lock message instead of opening; lock reasons
        				// of 0 or below count as unlocked.
        				RowItem rowItem = (RowItem)accountListAdapter.getItem(position);
                        if (rowItem.getLockReason() > 0) {
                            displayLockMessage(rowItem.getLockReason());
                            return;
                        }
                        launchBizHomeView(rowItem.getCode(), (String)rowItem.info);
        			}
        		});
        		swipeMenuListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        			@Override
        			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        				// A long press opens the same swipe menu a swipe reveals; returning true
        				// consumes the press so no item click follows.
        				swipeMenuListView.smoothOpenMenu(position);
        				return true;
        			}
        		});

                // A user with no accounts is sent straight to the create screen; the Firebase sync
                // and mobile prompt below are then skipped for this load.
                if (rowItems.size() == 0) {
                    launchBizCreateView();
                    return;
                }

                // Replays a create click made before the status was known, now that the list's
                // count is known. The flag is cleared afterwards so the click runs only once.
                if (BizAccountActivity.this.bizCreateOptionClicked) {
                    handleBizCreateOption();
                    BizAccountActivity.this.bizCreateOptionClicked = false;
                }

                // Syncs the Firebase token against every account in the response.
                notifyFirebaseService("firebase", mBizAccnts);

                // Prompts when the number is unverified or missing and the timestamp had expired
                // at onCreate; for example, verified with a null number still prompts. The
                // timestamp is written only here, so the next prompt waits for the next expiry.
                if (!(userInfo.mobileVerified && userInfo.mobile != null) && mobile_alert_date_expired) {
                    BizAccountActivity.this.startActivity(
                        new Intent(BizAccountActivity.this, UserMobileNumber.class).putExtra("isd_code",
                            userInfo.isdCode).putExtra("mobile",
                            userInfo.mobile).putExtra("mobile_verified",
                            userInfo.mobileVerified));
                    mobileTs.setTs(new Date());
                }
            }
        }.execute("");


        // Add newly created biz accounts to the list
        final BizAccountActivity activity = this;
        // Adds a row for each account created elsewhere; the change is posted with runOnUiThread
        // because the adapter drives views.
        BizService.registerBizCreateCb(new BizService.CreateBizCallBack() {
            public void methodToCallBack(final String name, final String code, final String description) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.v("biz", "Create biz callback invoked");
                        accountListAdapter.addItem(new RowItem(new BizInfo(name, code, description)));
                    }
                });
            }
        });
	}

    /**
     * Linear search over the adapter's rows by code; the first match wins and -1 means no row has
     * that code. Handlers look the code up on each event because earlier removals shift positions.
     */
    private int getRowIndexOfCode(String code) {
        List<AccountListAdapter.RowItem> list = accountListAdapter.getList();
        for (int i=0; i<list.size(); i++) {
            if (((RowItem) accountListAdapter.getItem(i)).getCode().equals(code)) return i;
        }
        return -1;
    }

    /**
     * Returns the connection from SocketIOService for the server, path and namespace held in
     * Constants; setupSocketIOListeners attaches its handlers to it.
     */
    private Socket getSocketIOConnection() {
        return SocketIOService.connect(
                Constants.centralServer,
                Constants.bizz_io_sock_path,
                Constants.bizz_io_sock_ns
        );
    }

    /**
     * Only the "delete" action reaches FirebaseService, removing the account by code; "start",
     * "stop" and any other name do nothing.
     */
    private void notifyFirebaseService(String action, String code) {
        if (action.equals("delete")) {
            FirebaseService.removeAccount(getApplicationContext(), code);
        }
    }

    /**
     * Copies the array, in order, into a list for syncFirebaseToken.
     */
    private void notifyFirebaseService(String action, BizInfo[] bizz) {
        ArrayList<BizInfo> bizList = new ArrayList<>();
        for(BizInfo biz: bizz) {
            bizList.add(biz);
        }
        FirebaseService.syncFirebaseToken(getApplicationContext(), bizList, true);
    }

    /**
     * Registers the started/stopped/delete handlers for this list screen on the shared connection,
     * replacing those of any earlier screen.
     */
    private void setupSocketIOListeners() {
        // Each action calls this before sending its request, so the listeners are in place when
        // the outcome arrives.
        Socket socket = getSocketIOConnection();
        final BizAccountActivity activity = this;

        // off before on removes any earlier handler for the event, so repeated actions do not
        // stack listeners and one event updates the row once.
        socket.off("started");
        socket.on("started", new Emitter.Listener() {
            @Override public void call(final Object... args) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The payload carries the account code and a status, where 0 means the
                        // start succeeded; a payload missing either field is logged and ignored.
                        JSONObject data = (JSONObject)args[0];
                        String code;
                        int status;
                        try {
                            code = data.getString("code");
                            status = data.getInt("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                        // Events for codes no longer in the list, such as a row removed meanwhile,
                        // are dropped.
                        int index = getRowIndexOfCode(code);
                        if (index < 0) return;
                        RowItem rowItem = (RowItem) accountListAdapter.getItem(index);
                        // Child views are only the rows on screen, so the adapter position is
                        // offset by the first visible one. A row off screen gives null, and then
                        // the event changes nothing on screen.
                        SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) swipeMenuListView.getChildAt(index - swipeMenuListView.getFirstVisiblePosition());
                        if (swipeMenuLayout == null) return;
                        // Menu child 1 is the start/stop item of an owner's menu (stats 0,
                        // start/stop 1, delete 2), and its first child is the icon.
                        LinearLayout linearLayout = (LinearLayout) swipeMenuLayout.getMenuView().getChildAt(1);
                        ImageView imageView = (ImageView) linearLayout.getChildAt(0);
                        AccountListAdapter.ViewHolder viewHolder = (AccountListAdapter.ViewHolder) swipeMenuLayout.getContentView().getTag();
                        // On success the running bit is flipped and the icon becomes the power
                        // icon, the one getSwipeMenuCreator uses for running accounts, so the next
                        // tap stops it.
                        if (status == 0) {
                            rowItem.toggleState();
                            imageView.setImageDrawable(getScaledDownDrawable(R.drawable.ic_power_settings_new_white_24dp));
                            imageView.invalidate();
                            Toast.makeText(activity, "Successfully started " + rowItem.info, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, "Unable to start " + rowItem.info, Toast.LENGTH_SHORT).show();
                        }
                        // Success or failure, the pending text is replaced by the row's stored
                        // addnInfo, its normal colour returns and menu items 1 and 2 become
                        // clickable again.
                        viewHolder.addnInfo.setText(rowItem.addnInfo);
                        viewHolder.addnInfo.setTextColor(ContextCompat.getColor(mContext, R.color.black_overlay));
                        viewHolder.addnInfo.invalidate();
                        swipeMenuLayout.getMenuView().getChildAt(1).setClickable(true);
                        swipeMenuLayout.getMenuView().getChildAt(2).setClickable(true);

                        // Calls notifyFirebaseService only for a successful start; that method
                        // acts on "delete" alone.
                        if (status == 0) {
                            notifyFirebaseService("start", code);
                        }
                    }
                });
            }
        });

        socket.off("stopped");
        socket.on("stopped", new Emitter.Listener() {
            @Override public void call(final Object... args) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Mirrors the started handler: status 0 clears the running bit and shows
                        // the play icon, which the menu creator uses for stopped accounts.
                        JSONObject data = (JSONObject)args[0];
                        String code;
                        int status;
                        try {
                            code = data.getString("code");
                            status = data.getInt("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                        int index = getRowIndexOfCode(code);
                        if (index < 0) return;
                        RowItem rowItem = (RowItem) accountListAdapter.getItem(index);
                        SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) swipeMenuListView.getChildAt(index - swipeMenuListView.getFirstVisiblePosition());
                        if (swipeMenuLayout == null) return;
                        LinearLayout linearLayout = (LinearLayout) swipeMenuLayout.getMenuView().getChildAt(1);
                        ImageView imageView = (ImageView) linearLayout.getChildAt(0);
                        AccountListAdapter.ViewHolder viewHolder = (AccountListAdapter.ViewHolder) swipeMenuLayout.getContentView().getTag();
                        if (status == 0) {
                            rowItem.toggleState();
                            imageView.setImageDrawable(getScaledDownDrawable(R.drawable.ic_play_circle_outline_white_24dp));
                            imageView.invalidate();
                            Toast.makeText(activity, "Successfully stopped " + rowItem.info, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, "Unable to stop " + rowItem.info, Toast.LENGTH_SHORT).show();
                        }
                        viewHolder.addnInfo.setText(rowItem.addnInfo);
                        viewHolder.addnInfo.setTextColor(getColor(R.color.black_overlay));
                        viewHolder.addnInfo.invalidate();
                        swipeMenuLayout.getMenuView().getChildAt(1).setClickable(true);
                        swipeMenuLayout.getMenuView().getChildAt(2).setClickable(true);

                        if (status == 0) {
                            notifyFirebaseService("stop", code);
                        }
                    }
                });
            }
        });

        socket.off("delete");
        socket.on("delete", new Emitter.Listener() {
            @Override public void call(final Object... args) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Delete events carry a status text, a progress value and the code. Values
                        // 100 and -1 end the pending state; any other value, for example 40, shows
                        // info as interim text while the items stay disabled.
                        JSONObject data = (JSONObject)args[0];
                        String info; Integer progress; String code;
                        try {
                            info = data.getString("info");
                            progress = data.getInt("progress");
                            code = data.getString("code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        int index = getRowIndexOfCode(code);
                        if (index < 0) return;
                        RowItem rowItem = (RowItem) accountListAdapter.getItem(index);
                        SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) swipeMenuListView.getChildAt(index - swipeMenuListView.getFirstVisiblePosition());
                        if (swipeMenuLayout == null) return;
                        AccountListAdapter.ViewHolder viewHolder = (AccountListAdapter.ViewHolder) swipeMenuLayout.getContentView().getTag();
                        if (progress == 100 || progress == -1) {
                            viewHolder.addnInfo.setText(rowItem.addnInfo);
                            viewHolder.addnInfo.setTextColor(getColor(R.color.black_overlay));
                            viewHolder.addnInfo.invalidate();
                            swipeMenuLayout.getMenuView().getChildAt(1).setClickable(true);
                            swipeMenuLayout.getMenuView().getChildAt(2).setClickable(true);

                            if (progress == 100) {
                                // Removes the row by looking up the code again, then refreshes the
                                // list; the rowItem read above still supplies the name for the
                                // toast.
                                accountListAdapter.remove(getRowIndexOfCode(code));
                                accountListAdapter.notifyDataSetChanged();
                                Toast.makeText(activity, "Deleted " + rowItem.info, Toast.LENGTH_SHORT).show();
                            } else if (progress == -1) {
                                Toast.makeText(activity, "Unable to delete " + rowItem.info, Toast.LENGTH_SHORT).show();
                            }
                            notifyFirebaseService("delete", code);
                            return;
                        }
                        viewHolder.addnInfo.setText(info);
                        viewHolder.addnInfo.invalidate();
                    }
                });
            }
        });
    }

    /**
     * Loads a drawable resource and returns a filtered 70 by 70 pixel copy. The resource must
     * decode to a BitmapDrawable or the cast throws.
     */
    private Drawable getScaledDownDrawable(int drawableId) {
        Drawable dr = ResourcesCompat.getDrawable(getResources(), drawableId, null);
        Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
        return new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 70, 70, true));
    }

    /**
     * Builds one swipe-menu item: a solid background colour, a width of 90 dp converted by
     * Utils.dp2px, and the scaled icon.
     */
    private SwipeMenuItem getDrawableMenuItem(int color, int drawableId) {
        SwipeMenuItem item = new SwipeMenuItem(getApplicationContext());
        item.setBackground(new ColorDrawable(color));
        item.setWidth(Utils.dp2px(getApplicationContext(), 90));
        item.setIcon(getScaledDownDrawable(drawableId));
        return item;
    }

    /**
     * Builds each row's menu from its view type. Joined accounts (owner bit 0) get a single cancel
     * item; owned accounts get stats, start/stop and delete at indexes 0, 1 and 2. The start/stop
     * icon follows the running bit: type 6 gives the power icon, type 2 the play icon.
     */
    private SwipeMenuCreator getSwipeMenuCreator() {
        return new SwipeMenuCreator() {
            @Override public void create(SwipeMenu menu) {
                int type = menu.getViewType();
                int is_admin = ((type >> ITEM_TYPE_OWNER_SHIFT) & 1);
                int is_running = ((type >> ITEM_TYPE_STATUS_SHIFT) & 1);
                if (is_admin == 0) {
                    menu.addMenuItem(getDrawableMenuItem(ContextCompat.getColor(mContext, R.color.colorWarnBg), R.drawable.ic_cancel_white_24dp));
                } else if (is_admin == 1) {
                    menu.addMenuItem(getDrawableMenuItem(ContextCompat.getColor(mContext, R.color.colorPrimary), R.drawable.ic_assessment_white_24dp));
                    menu.addMenuItem(getDrawableMenuItem(ContextCompat.getColor(mContext, R.color.colorActionBg), (is_running == 1 ? R.drawable.ic_power_settings_new_white_24dp : R.drawable.ic_play_circle_outline_white_24dp)));
                    menu.addMenuItem(getDrawableMenuItem(ContextCompat.getColor(mContext, R.color.colorWarnBg), R.drawable.ic_delete_white_24dp));
                }
            }
        };
    }

    /**
     * A locked row shows its lock message and sends nothing. Otherwise the row enters its pending
     * state, and after a 1000 ms wait the task asks for the opposite of the current running state;
     * a running account is sent false.
     */
    private void startStopBiz(final RowItem item, SwipeMenuItem menuItem, final int position, final AccountListAdapter adapter) {
        if (item.getLockReason() > 0) {
            displayLockMessage(item.getLockReason());
            return;
        }
        final BizAccountActivity activity = this;
        setupSocketIOListeners();

        // The row view is found by offsetting the adapter position by the first visible position;
        // the tapped row is on screen.
        final SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) swipeMenuListView.getChildAt(position - swipeMenuListView.getFirstVisiblePosition());
        final AccountListAdapter.ViewHolder viewHolder = (AccountListAdapter.ViewHolder) swipeMenuLayout.getContentView().getTag();
        // The current text is saved so a failed request can put it back.
        final CharSequence addnInfo = viewHolder.addnInfo.getText();
        viewHolder.addnInfo.setText(item.is_running() ? R.string.biz_stop_description : R.string.biz_start_description);
        viewHolder.addnInfo.setTextColor(ContextCompat.getColor(mContext, R.color.colorError));
        swipeMenuLayout.getMenuView().getChildAt(1).setClickable(false);
        swipeMenuLayout.getMenuView().getChildAt(2).setClickable(false);

        new AsyncTask<String, Void, String>() {
            @Override protected String doInBackground(String... params) {
                try {
                    // An interrupted wait is ignored and the request is still sent.
                    Thread.sleep(ACTION_SLEEP_TIME);
                } catch(Exception ex){}
                try {
                    BizService.startStopBiz(item.getCode(), !item.is_running());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The exception message becomes the task result; null means the request
                    // returned without throwing.
                    return ex.getMessage();
                }
                return null;
            }
            @Override protected void onPostExecute(final String error) {
                // On success the pending text stays until the socket event. A thrown error ends
                // the pending state right away: text, colour and items are restored.
                if (error == null) return;
                viewHolder.addnInfo.setText(addnInfo);
                swipeMenuLayout.getMenuView().getChildAt(1).setClickable(true);
                swipeMenuLayout.getMenuView().getChildAt(2).setClickable(true);
                viewHolder.addnInfo.setTextColor(ContextCompat.getColor(mContext, R.color.black_overlay));
                viewHolder.addnInfo.invalidate();
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
            }
        }.execute("");
    }

    /**
     * Same flow as startStopBiz for deletion: pending text, items 1 and 2 disabled, a 1000 ms
     * wait, then the request. Success leaves the row pending until the delete handler's progress
     * events; a thrown error restores the saved text, colour and items and shows the message.
     */
    private void deleteBiz(final String code, SwipeMenuItem menuItem, final int position, final AccountListAdapter adapter) {
        setupSocketIOListeners();

        final SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) swipeMenuListView.getChildAt(position - swipeMenuListView.getFirstVisiblePosition());
        final AccountListAdapter.ViewHolder viewHolder = (AccountListAdapter.ViewHolder) swipeMenuLayout.getContentView().getTag();
        final CharSequence addnInfo = viewHolder.addnInfo.getText();
        viewHolder.addnInfo.setText(R.string.biz_del_description);
        viewHolder.addnInfo.setTextColor(ContextCompat.getColor(mContext, R.color.colorError));
        viewHolder.addnInfo.invalidate();
        swipeMenuLayout.getMenuView().getChildAt(1).setClickable(false);
        swipeMenuLayout.getMenuView().getChildAt(2).setClickable(false);

        final BizAccountActivity activity = this;
        new AsyncTask<String, Void, String>() {
            @Override protected String doInBackground(String... params) {
                try {
                    Thread.sleep(ACTION_SLEEP_TIME);
                } catch(Exception ex){}
                try {
                    BizService.deleteBiz(code);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return ex.getMessage();
                }
                return null;
            }
            @Override protected void onPostExecute(final String error) {
                if (error == null) return;
                viewHolder.addnInfo.setText(addnInfo);
                swipeMenuLayout.getMenuView().getChildAt(1).setClickable(true);
                swipeMenuLayout.getMenuView().getChildAt(2).setClickable(true);
                viewHolder.addnInfo.setTextColor(ContextCompat.getColor(mContext, R.color.black_overlay));
                viewHolder.addnInfo.invalidate();
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
            }
        }.execute("");
    }

    /**
     * Unlike start/stop and delete, there is no wait and no pending text. The row is removed in
     * onPostExecute once the request succeeded; an error is shown instead.
     */
    private void unjoinBiz(final String code, final int position) {
        setupSocketIOListeners();
        final BizAccountActivity activity = this;
        new AsyncTask<String, Void, String>() {
            @Override protected String doInBackground(String... params) {
                try {
                    BizService.unjoinBiz(code);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return ex.getMessage();
                }
                return null;
            }
            @Override protected void onPostExecute(final String error) {
                if (error != null) {
                    Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The row is read before removal so its name is still available for the toast.
                RowItem rowItem = (RowItem) accountListAdapter.getItem(position);
                accountListAdapter.remove(position);
                accountListAdapter.notifyDataSetChanged();
                Toast.makeText(activity, "Unjoined " + rowItem.info, Toast.LENGTH_SHORT).show();
            }
        }.execute("");
    }

    /**
     * Routes swipe-menu taps. For a joined account any index means unjoin, since its menu holds
     * only the cancel item; for an owned account the index selects stats, start/stop or delete.
     */
    private SwipeMenuListView.OnMenuItemClickListener getSwipeMenuItemClickListener(final SwipeMenuListView swipeMenuListView,
        final AccountListAdapter accountListAdapter, final ArrayList<AccountListAdapter.RowItem> rowItems) {
        final Activity activity = this;
        return new SwipeMenuListView.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(final int position, final SwipeMenu menu, final int index) {
                final RowItem item = (RowItem) accountListAdapter.getItem(position);

                // Rows without the owner bit are unjoined at once, with no confirmation dialog.
                if (!item.is_admin()) {
                    unjoinBiz(item.getCode(), position);
                    return false;
                }

                switch (index) {
                    case 0:
                        // The stats URL is the scheme string resource followed by a fixed host and
                        // path, with the account code as the b parameter; code and URL both go to
                        // UsageStats.
                        String reqUrl = BizAccountActivity.this.getString(R.string.pelmevex_scheme)
                                + "://accounts.service.example/r/s/stats?b=" + item.getCode();
                        Intent intent = new Intent(BizAccountActivity.this, UsageStats.class);
                        intent.putExtra("biz_code", item.getCode());
                        intent.putExtra("url", reqUrl);
                        startActivity(intent);
                        break;
                    case 1: // Start or stop biz
                        startStopBiz(item, menu.getMenuItem(index), position, accountListAdapter);
                        // Invalidating and relayouting the row makes its pending text and disabled
                        // items show right away.
                        SwipeMenuLayout layout = (SwipeMenuLayout) swipeMenuListView.getChildAt(position - swipeMenuListView.getFirstVisiblePosition());
                        layout.invalidate();
                        layout.requestLayout();
                        break;
                    case 2: // Delete biz
                        // Deletion starts only after the user confirms; NO closes the dialog and
                        // leaves the row unchanged.
                        AlertDialog.Builder builder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(activity);
                        }
                        builder.setTitle("Delete Biz Account?")
                                .setMessage("This would delete the business account and all the data associated with this account will be deleted. Are you sure you want to delete this account? ")
                                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteBiz(item.getCode(), menu.getMenuItem(index), position, accountListAdapter);
                                    }
                                })
                                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                }).setIcon(android.R.drawable.ic_dialog_alert).show();
                        break;
                }
                return false;
            }
        };
    }

	/**
	 * Adds the account code and lock reason to the adapter's row and packs the owner and running
	 * flags into the inherited type field.
	 */
	static class RowItem extends AccountListAdapter.RowItem {
		String code;
        Integer lock_reason;
		public RowItem(BizInfo bInfo) {
            // Example: the owner of a stopped account gets (1 << 1) | (0 << 2) = 2.
            super(bInfo.name, bInfo.description, ((bInfo.is_admin ? 1 : 0) << ITEM_TYPE_OWNER_SHIFT) | ((bInfo.is_running ? 1 : 0) << ITEM_TYPE_STATUS_SHIFT));
            this.code = bInfo.code;
            this.lock_reason = bInfo.lock_reason;
        }
        public String getCode() {
            return this.code;
        }
        public Integer getLockReason() {
            return lock_reason;
        }
        public boolean is_admin() {
			// Reads bit 1 of type: 6 >> 1 is 3, and 3 & 1 is 1, so type 6 is an owner.
			return (((type >> ITEM_TYPE_OWNER_SHIFT) & 1) == 1);
		}
		/**
		 * Reads bit 2: 6 >> 2 is 1, so type 6 is running, while 2 >> 2 is 0, so type 2 is stopped.
		 */
		public boolean is_running() {
			return (((type >> ITEM_TYPE_STATUS_SHIFT) & 1) == 1);
		}
		/**
		 * Flips only the running bit and leaves the owner bit alone: type 6 becomes 2 and 2
		 * becomes 6. The socket handlers call it on a successful start or stop.
		 */
		public void toggleState() {
		    if (!is_running()) {
		        type |= (1 << ITEM_TYPE_STATUS_SHIFT);
            } else {
		        type &= ~(1 << ITEM_TYPE_STATUS_SHIFT);
            }
		}
	}
}
