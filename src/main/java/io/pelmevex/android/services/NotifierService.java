/*
 * Receives Firebase Cloud Messaging events and turns matching data messages into system
 * notifications that open a business's home view. onNewToken publishes the new token on
 * FirebaseService and re-syncs it for the entries kept in the fbasetokens store. onMessageReceived
 * delegates to _onMessageReceived, which looks up the message's business code and user in that
 * same store, builds an Alert from the payload and passes it to createNotification. Messages with
 * no data payload, and messages whose JSON handling throws, go to the parent class's default
 * handling instead.
 */
package io.pelmevex.android.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.pelmevex.android.BizHomeView;
import io.pelmevex.android.Constants;
import io.pelmevex.android.MainActivity;
import io.pelmevex.android.R;
import io.pelmevex.android.Utils;
import io.pelmevex.android.models.Alert;
import io.pelmevex.android.models.BizInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifierService extends FirebaseMessagingService {


    public NotifierService that;
    Context ctx;

    public NotifierService(){
        super();
        that = this;
    }

    @Override
    public void onNewToken(String token) {
        Log.d("nfy", "Refreshed token: " + token);
        // The token goes into FirebaseService's static field before the sync call below runs.
        FirebaseService.mFirebaseToken = token;

        // Sync the refreshed token for every stored business
        Utils.JsonStore fbaseTokens = new Utils.JsonStore(getApplicationContext(), Constants.BIZ_FIREBASE_TOKEN_FNAME);
        // Collects one BizInfo per stored entry so that all of them are re-synced in a single
        // call.
        ArrayList<BizInfo> subList = new ArrayList<BizInfo>();

        // Keys in fbasetokens.json are business codes or the accounts, billing and apps servers,
        // apart from "__user__", which holds the user that incoming messages are matched against.
        for(Iterator<String> iterator = fbaseTokens.keys(); iterator.hasNext();) {
            String key = iterator.next();
            if(key.equals("__user__")){
                continue;
            }
            JSONObject biz = fbaseTokens.getObj(key);
            try {
                // The store key becomes the business code and the stored "name" becomes the name;
                // an entry without "name" throws here, is logged and is left out of the sync.
                BizInfo bizinfo = new BizInfo(biz.getString("name"), key, "");
                subList.add(bizinfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        FirebaseService.syncFirebaseToken(this.getApplicationContext(), subList, true);

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Builds and posts one notification for an alert, on a channel and with a tap target specific
     * to the business.
     */
    private void createNotification(Alert alert, String bizCode, String bizName){
        String from = alert.getFrom();
        String content = alert.getContent();
        String appUrl = alert.getUrl();
        int messageId = alert.getId();
        String title = bizName;
        // With a sender the title becomes "Shop - Desk"; with a null or empty sender it is just
        // "Shop".
        if(from != null && from.length() > 0) {
            title = bizName + " - " + from;
        }
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager alertManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_logo_black3)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setSound(alarmSound);

        // Tapping the notification opens BizHomeView with the business code, the name, the message
        // id and, only when non-empty, the app URL as extras.
        Intent bizHomeviewIntent = new Intent(this, BizHomeView.class);
        bizHomeviewIntent.putExtra("biz_code", bizCode);
        bizHomeviewIntent.putExtra("biz_name",bizName);

        if(appUrl != null && appUrl.length() > 0) {
            bizHomeviewIntent.putExtra("app_url", appUrl);
        }

        bizHomeviewIntent.putExtra("msg_id", messageId);

        // The channel id is the business code, so each business gets its own channel named after
        // it; creating a channel with an existing id again is allowed and does not fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(bizCode, bizName, importance);
            alertManager.createNotificationChannel(channel);
            mBuilder.setChannelId(bizCode);
        }
        // The parent chain declared for MainActivity is placed beneath BizHomeView, so Back from
        // the business view stays inside the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(bizHomeviewIntent);

        // Gets a PendingIntent containing the entire back stack
        // The message id as request code gives each notification its own PendingIntent.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(messageId,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        // Auto-cancel removes the notification once it is tapped.
        mBuilder.setAutoCancel(true);
        // notificationID allows you to update the notification later on.
        alertManager.notify(alert.getId(), mBuilder.build());

    }


    /**
     * Accepts a message only when its business code is in the store and its user matches the
     * stored user; the business entry supplies the notification's name.
     */
    private void _onMessageReceived( final RemoteMessage remoteMessage) {
        Utils.JsonStore fbaseTokens = new Utils.JsonStore(getApplicationContext(), Constants.BIZ_FIREBASE_TOKEN_FNAME);
        Log.d("nfy", "OnMessageReceived - from " + remoteMessage.getFrom());
        try {
            JSONObject notification = new JSONObject();

            if(remoteMessage.getNotification() != null){
                // Only the notification body is kept, as the alert's content; a data-only message
                // produces an alert with no content.
                notification.put("content", remoteMessage.getNotification().getBody());
            }
            Log.w("nfy", "remote message data " + remoteMessage.getData().toString());
            /* If the data field is present, process it, else fall back to the default handling */
            if(remoteMessage.getData().size() > 0) {
                String bizCode = remoteMessage.getData().get("bizcode");
                String user = remoteMessage.getData().get("user");
                JSONObject biz = fbaseTokens.getObj(bizCode);
                Object storedUser = fbaseTokens.get("__user__");
                /* Only for this particular user. Maybe there's multiple users */
                if(biz != null && (user == null ? storedUser == null : user.equals(storedUser))) {
                    // Fallback title for a business entry that has no "name".
                    String bizName = "Pelmevex";
                    if(biz != null && biz.has("name")){
                        bizName = biz.getString("name");
                    }

                    Log.d("nfy", "Message data payload: " + remoteMessage.getData());
                    if(remoteMessage.getData().containsKey("url")){
                        notification.put("url",remoteMessage.getData().get("url"));
                    }
                    if(remoteMessage.getData().containsKey("from")){
                        notification.put("from",remoteMessage.getData().get("from"));
                    }
                    if(remoteMessage.getData().containsKey("id")){
                        notification.put("id",remoteMessage.getData().get("id"));
                    } else {
                        // An id missing from the data becomes 0, which is then used as both the
                        // notification id and the PendingIntent request code.
                        notification.put("id", 0);
                    }

                    Alert alert = new Alert (notification);
                    createNotification(alert, bizCode, bizName);
                }

            } else {
                super.onMessageReceived(remoteMessage);
            }

        } catch (JSONException e) {
            // A JSONException during building still lets the parent class handle the message.
            super.onMessageReceived(remoteMessage);
            e.printStackTrace();
        }
    }
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        _onMessageReceived(remoteMessage);
    }

}
