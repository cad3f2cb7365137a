/*
 * Collects a business name and description and asks BizService to create the business on a
 * background thread. It then follows the creation through "create" events on a Socket.IO
 * connection, which is set up in onCreate and again on every button press. Each event updates the
 * status text, and progress 100 schedules createCompleted one second later. createCompleted polls
 * BaseAppService.getAppsPalette every two seconds until it succeeds or the timer runs out. Either
 * way it opens BizHomeView with the code and name, closes the socket and finishes this screen.
 */
package io.pelmevex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import io.pelmevex.android.services.BaseAppService;
import io.pelmevex.android.services.BizService;
import io.pelmevex.android.services.FirebaseService;
import io.pelmevex.android.services.SocketIOService;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateBizActivity extends AppCompatActivity {
    private String biz_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_biz);
        registerCreateButtonClickHandler();
        // Listening starts at creation so that "create" events are handled even before the button
        // is pressed.
        setupSocketIOListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before creation completes also closes this screen's connection and its listener.
        SocketIOService.close("api.example", Constants.bizz_io_sock_path, Constants.bizz_io_sock_ns);
    }

    /**
     * Closing the socket first stops later "create" events from reaching this finishing screen.
     * The name is read from the form field now, so BizHomeView gets whatever the field holds at
     * launch.
     */
    private void launchBizHome(String bizcode) {
        SocketIOService.close("api.example", Constants.bizz_io_sock_path, Constants.bizz_io_sock_ns);

        Intent intent = new Intent(this, BizHomeView.class);
        TextView biz_name_txt = findViewById(R.id.biz_name);
        String biz_name = biz_name_txt.getText().toString();

        intent.putExtra("biz_code", bizcode);
        intent.putExtra("biz_name", biz_name);

        startActivity(intent);
        finish();
    }

    /**
     * Polls every 2 s for up to 200 s, about 100 checks. The first successful getAppsPalette
     * cancels the timer and calls onFinish at once. If none succeeds, onFinish still runs at 200 s
     * and opens the home screen anyway. Only the first finish counts: checks still queued then
     * are dropped.
     */
    private void createCompleted(final String code, final TextView tv) {
        final Activity activity = this;
        new CountDownTimer(200000, 2000) {//200000 ms(200 sec), 2000 ms(2 sec)
            // Only onPostExecute and the timer callbacks read or write this flag, and all of them
            // run on the main thread, so a plain boolean is enough.
            private boolean finished;

            @Override
            public void onTick(long millisUntilFinished) {
                final CountDownTimer rtimer = this;
                new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... _void) {
                        try {
                            // Any exception, of whatever kind, counts as "not ready yet" and
                            // returns -1, so only success or failure reaches onPostExecute.
                            new BaseAppService(code).getAppsPalette();
                            return (0);
                        }
                        catch (Exception e) {
                            return -1;
                        }
                    }

                    @Override
                    protected void onPostExecute(Integer i) {
                        if (finished) return;
                        if(i == 0) {
                            // cancel stops further ticks but does not invoke onFinish, so onFinish
                            // is called directly to launch the home screen right away.
                            rtimer.cancel();
                            rtimer.onFinish();

                            ///brand new created
                            TextView biz_name_txt = findViewById(R.id.biz_name);
                            String biz_name = biz_name_txt.getText().toString();
                            // This runs after onFinish has set the flag, so the account is
                            // registered at most once, and only when a check succeeded before the
                            // timeout.
                            FirebaseService.newAccount(getApplication(), biz_name, code);
                        }
                        else {
                            tv.setText("Checking if your business is ready. This may take a while.");
                        }
                    }
                }.execute();
            }

            @Override
            public void onFinish() {
                if (finished) return;
                finished = true;
                Toast.makeText(activity, "'" + code + "' is created successfully.", Toast.LENGTH_SHORT).show();
                launchBizHome(code);
            }
        }.start();
    }

    private void setupSocketIOListeners() {
        // off clears any "create" listener already on the returned socket, so repeated setup calls
        // leave a single handler on it instead of stacking duplicates.
        Socket socket = SocketIOService.connect("api.example", Constants.bizz_io_sock_path, Constants.bizz_io_sock_ns);
        socket.off("create");
        final Activity activity = this;
        socket.on("create", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                Log.v("sio", "Create handler called in AccountCreate Activity");
                // Socket.IO listeners are not called on the main thread, so the event is handled
                // inside runOnUiThread before it touches any views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The payload must be a JSONObject with "info", "code" and "progress". If
                        // any key is missing, the event is logged and dropped without changing the
                        // screen.
                        JSONObject jcode = (JSONObject) args[0];
                        String msg;
                        final String code;
                        Integer progress;
                        try {
                            msg = jcode.getString("info");
                            code = jcode.getString("code");
                            progress = jcode.getInt("progress");
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        final TextView tv = activity.findViewById(R.id.status_msg);
                        // A progress of -1 shows the message alone. Otherwise the percentage comes
                        // first: progress 40 with info "x" shows "40% - x".
                        if(progress == -1) {
                            tv.setText(msg);
                        }
                        else {
                            tv.setText((progress + "% - " + msg));
                            if(progress == 100) {
                                // The Handler is created on the UI thread, so createCompleted also
                                // runs there, one second after the 100% event.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        createCompleted(code, tv);
                                    }
                                }, 1000);
                            }
                        }
                    }
                });
            }
        });
    }

    private void setCreatedBizCode(String biz_code){
        this.biz_code = biz_code;
    }

    private void registerCreateButtonClickHandler() {
        final Button button = findViewById(R.id.create_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final TextView status_msg = findViewById(R.id.status_msg);
                status_msg.setVisibility(View.GONE);

                // Listeners are set up again before each submission, so events for this request
                // reach this handler.
                setupSocketIOListeners();
                TextView biz_name_txt = findViewById(R.id.biz_name);
                TextView biz_description_txt = findViewById(R.id.biz_description);

                final String name = biz_name_txt.getText().toString();
                final String desc = biz_description_txt.getText().toString();
                // Only empty fields are rejected. Text made only of spaces passes this check.
                if(name.length() == 0 || desc.length() == 0) {
                    status_msg.setVisibility(View.VISIBLE);
                    status_msg.setText("All parameters are mandatory");
                    return;
                }

                final View form_layout = findViewById(R.id.createbiz_formlayout);
                final View progress_layout = findViewById(R.id.createbiz_progresslayout);
                // Hiding the button blocks a second submission while the request is in progress.
                // onPostExecute shows it again only on failure.
                button.setVisibility(View.GONE);
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... _void) {
                        try {
                            setCreatedBizCode(BizService.createBiz(name, desc));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A non-null result means failure and carries the exception message,
                            // or the exception itself when it has none, to onPostExecute.
                            return (e.getMessage() != null ? e.getMessage() : e.toString());
                        }
                        // A null result tells onPostExecute that createBiz returned without
                        // throwing.
                        return (null);
                    }

                    @Override
                    protected void onPostExecute(String error) {
                        if(error != null) {
                            button.setVisibility(View.VISIBLE);
                            status_msg.setText(error);
                            status_msg.setVisibility(View.VISIBLE);
                        }
                        else {
                            // On success the form gives way to the progress view. From here the
                            // socket's "create" events drive the screen.
                            form_layout.setVisibility(View.GONE);
                            progress_layout.setVisibility(View.VISIBLE);
                            status_msg.setText("Adding ...");
                            status_msg.setVisibility(View.VISIBLE);
                        }
                    }
                }.execute("");
            }
        });

    }
}
