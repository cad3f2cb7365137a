/*
 * Lets a user enter, change and verify a mobile number, choosing the country by name from a fixed
 * table of country names and dialling codes. onCreate reads the current code, number and verified
 * flag from the launching Intent. It then shows either the number form or the verification form,
 * or closes when the number is already verified, and fills the country autocomplete and wires the
 * buttons. Each button that calls UserService runs the call in an AsyncTask, so the network work
 * stays off the UI thread and views are updated in onPostExecute. A successful update switches to
 * the verification form, and a successful verification closes the activity.
 */
package io.pelmevex.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import io.pelmevex.android.services.UserService;

import java.util.HashMap;
import java.util.Map;

public class UserMobileNumber extends AppCompatActivity {
    /**
     * Country name to dialling code. Names are the keys so the typed country text can be looked up
     * directly, but several names share one value, such as 1 for USA and Canada.
     */
    private HashMap<String, Integer> isd_code_map;
    /**
     * Dialling code passed in by the caller; it is 0 when the Intent carries none, and no entry in
     * the table has 0.
     */
    private Integer mIsdCode;
    /**
     * Number passed in by the caller, or null when the Intent has no such extra.
     */
    private String mMobile;
    /**
     * Whether the caller reported the number as already verified; it is read only in onCreate.
     */
    private boolean mIsVerfied;

    /**
     * Builds the table, gives its keys to the country autocomplete and prefills both fields from
     * the Intent values. It must run after setContentView and after mIsdCode is set, because it
     * looks up views and unboxes mIsdCode.
     */
    private void initIsdMap() {
        isd_code_map = new HashMap<>();
        isd_code_map.put("India", 91);
        isd_code_map.put("USA", 1);
        isd_code_map.put("UK", 44);
        isd_code_map.put("Algeria", 213);
        isd_code_map.put("Andorra", 376);
        isd_code_map.put("Angola", 244);
        isd_code_map.put("Anguilla", 1264);
        isd_code_map.put("Antigua & Barbuda", 1268);
        isd_code_map.put("Argentina", 54);
        isd_code_map.put("Armenia", 374);
        isd_code_map.put("Aruba", 297);
        isd_code_map.put("Australia", 61);
        isd_code_map.put("Austria", 43);
        isd_code_map.put("Azerbaijan", 994);
        isd_code_map.put("Bahamas", 1242);
        isd_code_map.put("Bahrain", 973);
        isd_code_map.put("Bangladesh", 880);
        isd_code_map.put("Barbados", 1246);
        isd_code_map.put("Belarus", 375);
        isd_code_map.put("Belgium", 32);
        isd_code_map.put("Belize", 501);
        isd_code_map.put("Benin", 229);
        isd_code_map.put("Bermuda", 1441);
        isd_code_map.put("Bhutan", 975);
        isd_code_map.put("Bolivia", 591);
        isd_code_map.put("Bosnia Herzegovina", 387);
        isd_code_map.put("Botswana", 267);
        isd_code_map.put("Brazil", 55);
        isd_code_map.put("Brunei", 673);
        isd_code_map.put("Bulgaria", 359);
        isd_code_map.put("Burkina Faso", 226);
        isd_code_map.put("Burundi", 257);
        isd_code_map.put("Cambodia", 855);
        isd_code_map.put("Cameroon", 237);
        isd_code_map.put("Canada", 1);
        isd_code_map.put("Cape Verde Islands", 238);
        isd_code_map.put("Cayman Islands", 1345);
        isd_code_map.put("Central African Republic", 236);
        isd_code_map.put("Chile", 56);
        isd_code_map.put("China", 86);
        isd_code_map.put("Colombia", 57);
        isd_code_map.put("Comoros", 269);
        isd_code_map.put("Congo", 242);
        isd_code_map.put("Cook Islands", 682);
        isd_code_map.put("Costa Rica", 506);
        isd_code_map.put("Croatia", 385);
        isd_code_map.put("Cuba", 53);
        isd_code_map.put("Cyprus - North", 90);
        isd_code_map.put("Cyprus - South", 357);
        isd_code_map.put("Czech Republic", 420);
        isd_code_map.put("Denmark", 45);
        isd_code_map.put("Djibouti", 253);
        isd_code_map.put("Dominica", 1809);
        isd_code_map.put("Dominican Republic", 1809);
        isd_code_map.put("Ecuador", 593);
        isd_code_map.put("Egypt", 20);
        isd_code_map.put("El Salvador", 503);
        isd_code_map.put("Equatorial Guinea", 240);
        isd_code_map.put("Eritrea", 291);
        isd_code_map.put("Estonia", 372);
        isd_code_map.put("Ethiopia", 251);
        isd_code_map.put("Falkland Islands", 500);
        isd_code_map.put("Faroe Islands", 298);
        isd_code_map.put("Fiji", 679);
        isd_code_map.put("Finland", 358);
        isd_code_map.put("France", 33);
        isd_code_map.put("French Guiana", 594);
        isd_code_map.put("French Polynesia", 689);
        isd_code_map.put("Gabon", 241);
        isd_code_map.put("Gambia", 220);
        isd_code_map.put("Georgia", 7880);
        isd_code_map.put("Germany", 49);
        isd_code_map.put("Ghana", 233);
        isd_code_map.put("Gibraltar", 350);
        isd_code_map.put("Greece", 30);
        isd_code_map.put("Greenland", 299);
        isd_code_map.put("Grenada", 1473);
        isd_code_map.put("Guadeloupe", 590);
        isd_code_map.put("Guam", 671);
        isd_code_map.put("Guatemala", 502);
        isd_code_map.put("Guinea", 224);
        isd_code_map.put("Guinea - Bissau", 245);
        isd_code_map.put("Guyana", 592);
        isd_code_map.put("Haiti", 509);
        isd_code_map.put("Honduras", 504);
        isd_code_map.put("Hong Kong", 852);
        isd_code_map.put("Hungary", 36);
        isd_code_map.put("Iceland", 354);
        isd_code_map.put("Indonesia", 62);
        isd_code_map.put("Iraq", 964);
        isd_code_map.put("Iran", 98);
        isd_code_map.put("Ireland", 353);
        isd_code_map.put("Israel", 972);
        isd_code_map.put("Italy", 39);
        isd_code_map.put("Jamaica", 1876);
        isd_code_map.put("Japan", 81);
        isd_code_map.put("Jordan", 962);
        isd_code_map.put("Kazakhstan", 7);
        isd_code_map.put("Kenya", 254);
        isd_code_map.put("Kiribati", 686);
        isd_code_map.put("Korea - North", 850);
        isd_code_map.put("Korea - South", 82);
        isd_code_map.put("Kuwait", 965);
        isd_code_map.put("Kyrgyzstan", 996);
        isd_code_map.put("Laos", 856);
        isd_code_map.put("Latvia", 371);
        isd_code_map.put("Lebanon", 961);
        isd_code_map.put("Lesotho", 266);
        isd_code_map.put("Liberia", 231);
        isd_code_map.put("Libya", 218);
        isd_code_map.put("Liechtenstein", 417);
        isd_code_map.put("Lithuania", 370);
        isd_code_map.put("Luxembourg", 352);
        isd_code_map.put("Macao", 853);
        isd_code_map.put("Macedonia", 389);
        isd_code_map.put("Madagascar", 261);
        isd_code_map.put("Malawi", 265);
        isd_code_map.put("Malaysia", 60);
        isd_code_map.put("Maldives", 960);
        isd_code_map.put("Mali", 223);
        isd_code_map.put("Malta", 356);
        isd_code_map.put("Marshall Islands", 692);
        isd_code_map.put("Martinique", 596);
        isd_code_map.put("Mauritania", 222);
        isd_code_map.put("Mayotte", 269);
        isd_code_map.put("Mexico", 52);
        isd_code_map.put("Micronesia", 691);
        isd_code_map.put("Moldova", 373);
        isd_code_map.put("Monaco", 377);
        isd_code_map.put("Mongolia", 976);
        isd_code_map.put("Montserrat", 1664);
        isd_code_map.put("Morocco", 212);
        isd_code_map.put("Mozambique", 258);
        isd_code_map.put("Myanmar", 95);
        isd_code_map.put("Namibia", 264);
        isd_code_map.put("Nauru", 674);
        isd_code_map.put("Nepal", 977);
        isd_code_map.put("Netherlands", 31);
        isd_code_map.put("New Caledonia", 687);
        isd_code_map.put("New Zealand", 64);
        isd_code_map.put("Nicaragua", 505);
        isd_code_map.put("Niger", 227);
        isd_code_map.put("Nigeria", 234);
        isd_code_map.put("Niue", 683);
        isd_code_map.put("Norfolk Islands", 672);
        isd_code_map.put("Northern Marianas", 670);
        isd_code_map.put("Norway", 47);
        isd_code_map.put("Oman", 968);
        isd_code_map.put("Pakistan", 92);
        isd_code_map.put("Palau", 680);
        isd_code_map.put("Panama", 507);
        isd_code_map.put("Papua New Guinea", 675);
        isd_code_map.put("Paraguay", 595);
        isd_code_map.put("Peru", 51);
        isd_code_map.put("Philippines", 63);
        isd_code_map.put("Poland", 48);
        isd_code_map.put("Portugal", 351);
        isd_code_map.put("Puerto Rico", 1787);
        isd_code_map.put("Qatar", 974);
        isd_code_map.put("Reunion", 262);
        isd_code_map.put("Romania", 40);
        isd_code_map.put("Russia", 7);
        isd_code_map.put("Rwanda", 250);
        isd_code_map.put("San Marino", 378);
        isd_code_map.put("Sao Tome & Principe", 239);
        isd_code_map.put("Saudi Arabia", 966);
        isd_code_map.put("Senegal", 221);
        isd_code_map.put("Serbia", 381);
        isd_code_map.put("Seychelles", 248);
        isd_code_map.put("Sierra Leone", 232);
        isd_code_map.put("Singapore", 65);
        isd_code_map.put("Slovak Republic", 421);
        isd_code_map.put("Slovenia", 386);
        isd_code_map.put("Solomon Islands", 677);
        isd_code_map.put("Somalia", 252);
        isd_code_map.put("South Africa", 27);
        isd_code_map.put("Spain", 34);
        isd_code_map.put("Sri Lanka", 94);
        isd_code_map.put("St. Helena", 290);
        isd_code_map.put("St. Kitts", 1869);
        isd_code_map.put("St. Lucia", 1758);
        isd_code_map.put("Suriname", 597);
        isd_code_map.put("Sudan", 249);
        isd_code_map.put("Swaziland", 268);
        isd_code_map.put("Sweden", 46);
        isd_code_map.put("Switzerland", 41);
        isd_code_map.put("Syria", 963);
        isd_code_map.put("Taiwan", 886);
        isd_code_map.put("Tajikistan", 992);
        isd_code_map.put("Thailand", 66);
        isd_code_map.put("Togo", 228);
        isd_code_map.put("Tonga", 676);
        isd_code_map.put("Trinidad & Tobago", 1868);
        isd_code_map.put("Tunisia", 216);
        isd_code_map.put("Turkey", 90);
        isd_code_map.put("Turkmenistan", 993);
        isd_code_map.put("Turks & Caicos Islands", 1649);
        isd_code_map.put("Tuvalu", 688);
        isd_code_map.put("Uganda", 256);
        isd_code_map.put("Ukraine", 380);
        isd_code_map.put("United Arab Emirates", 971);
        isd_code_map.put("Uruguay", 598);
        isd_code_map.put("Uzbekistan", 998);
        isd_code_map.put("Vanuatu", 678);
        isd_code_map.put("Vatican City", 379);
        isd_code_map.put("Venezuela", 58);
        isd_code_map.put("Vietnam", 84);
        isd_code_map.put("Virgin Islands - British", 1);
        isd_code_map.put("Virgin Islands - US", 1);
        isd_code_map.put("Wallis & Futuna", 681);
        isd_code_map.put("Yemen (North)", 969);
        isd_code_map.put("Yemen (South)", 967);
        isd_code_map.put("Zambia", 260);
        isd_code_map.put("Zimbabwe", 263);
        // The suggestions come in the HashMap's key order, not in alphabetical order, because the
        // keySet is copied as it iterates.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.select_dialog_item, isd_code_map.keySet().toArray(new String[isd_code_map.keySet().size()]));
        AutoCompleteTextView textView = findViewById(R.id.isd_country);
        textView.setAdapter(adapter);
        // Suggestions appear after one typed character.
        textView.setThreshold(1);
        // Reverse lookup by value. With the default 0 nothing matches and the field stays empty.
        // When several countries share the code, each match overwrites the text, so for 1 the name
        // left is whichever of USA, Canada or the Virgin Islands entries the map reaches last.
        if (mIsdCode >=0) {
            for (Map.Entry<String, Integer> entry : isd_code_map.entrySet()) {
                if (entry.getValue().equals(mIsdCode)) {
                    ((TextView) findViewById(R.id.isd_country)).setText(entry.getKey());
                }
            }
        }
        // Only a non-empty number is prefilled, so a missing extra leaves the field as the layout
        // defines it.
        if (mMobile != null && mMobile.length() >0) {
            ((TextView) findViewById(R.id.mobile_number)).setText(mMobile);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_mobile_number);
        Intent intent = getIntent();
        // Missing extras fall back to 0, null and false, which leads to the number-entry branch
        // below.
        mIsdCode = intent.getIntExtra("isd_code", 0);
        mMobile = intent.getStringExtra("mobile");
        mIsVerfied = intent.getBooleanExtra("mobile_verified", false);
        // There are three states: with no number the entry form is shown, with an unverified
        // number the code form is shown, and with a verified number the screen closes.
        if (mMobile == null || mMobile.length() == 0) {
            findViewById(R.id.mobile_number_form).setVisibility(View.VISIBLE);
        } else {
            if (!mIsVerfied) {
                findViewById(R.id.mobile_verify_form).setVisibility(View.VISIBLE);
            } else {
                // finish only asks for the activity to close, so the setup calls below still run.
                UserMobileNumber.this.finish();
            }
        }
        // This must follow setContentView and the Intent reads above, because it looks up views
        // and compares against mIsdCode.
        initIsdMap();
        setupHandlers();
    }

    /**
     * Attaches click listeners to the four buttons. Every listener uses ctxt for its Toasts, and
     * the ones that call UserService do so on a background thread.
     */
    private void setupHandlers() {
        //Send verification code handler.
        final UserMobileNumber ctxt = this;
        findViewById(R.id.resend_verification_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The String parameter and the execute argument are never read; the task only
                // reports success or failure as a Boolean.
                new AsyncTask<String, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(String... params) {
                        try {
                            // Any exception is turned into false, so the UI thread only has to
                            // show a message.
                            UserService.resendMobileVerification();
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // onPostExecute runs on the UI thread, so showing a Toast here is allowed.
                        if (result) {
                            Toast.makeText(ctxt,"Resent the verification code to your mobile number", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ctxt,"Unable to resend verification code", Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute("");
            }
        });

        // Switches back to the entry form locally with no server call; the fields keep whatever
        // initIsdMap prefilled.
        findViewById(R.id.change_mobile_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.mobile_verify_form).setVisibility(View.GONE);
                findViewById(R.id.mobile_number_form).setVisibility(View.VISIBLE);
            }
        });

        final View verify_button = findViewById(R.id.verify_button);
        verify_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String vcode = ((TextView)findViewById(R.id.verification_code)).getText().toString();
                // An empty code is rejected before any network call is made.
                if (vcode.length() == 0) {
                    Toast.makeText(ctxt, "Please enter the verification code", Toast.LENGTH_LONG).show();
                    return;
                }
                //disable the button.
                verify_button.setVisibility(View.GONE);
                // The button stays hidden while the request runs, so a second tap cannot start a
                // parallel verification; the progress bar takes its place.
                final View prog = findViewById(R.id.verify_progressbar);
                prog.setVisibility(View.VISIBLE);
                new AsyncTask<String, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(String... params) {
                        try {
                            // vcode was read when the button was clicked, so edits made while the
                            // task runs do not change what is sent.
                            UserService.verifyMobile(vcode);
                            return true;
                        } catch (Exception e) {
                            System.out.println("Unable to verify " + e.getMessage());
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result) {
                            Toast.makeText(ctxt,"Successfully verified!", Toast.LENGTH_SHORT).show();
                            // On success the screen closes, so the hidden button and the visible
                            // progress bar are left as they are.
                            UserMobileNumber.this.finish();
                        } else {
                            Toast.makeText(ctxt,"Verification failed. Please check if you have entered the correct code", Toast.LENGTH_LONG).show();
                            // On failure the button comes back so the user can retry with a
                            // corrected code.
                            prog.setVisibility(View.GONE);
                            verify_button.setVisibility(View.VISIBLE);
                        }
                    }
                }.execute("");
            }
        });

        final View update_button = findViewById(R.id.update_button);
        update_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The country text must match a table key exactly, including case and spacing: for
                // example "India" gives 91, while "india" gives null.
                final String s = ((TextView) findViewById(R.id.isd_country)).getText().toString();
                final Integer isd_code = isd_code_map.get(s);
                final String mobile = ((TextView) findViewById(R.id.mobile_number)).getText().toString();
                // An unknown country or an empty number is rejected before the button is hidden.
                if (isd_code == null || isd_code == -1 || mobile.length() == 0) {
                    Toast.makeText(ctxt, "Both the fields are mandatory.",Toast.LENGTH_SHORT).show();
                    return;
                }
                final View prog = findViewById(R.id.update_progressbar);
                update_button.setVisibility(View.GONE);
                prog.setVisibility(View.VISIBLE);

                new AsyncTask<String, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(String... params) {
                        try {
                            // Sends the Integer from the table and the field text as typed, with
                            // no trimming or format check.
                            UserService.updateMobileNumber(isd_code, mobile);
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // After a successful update the new number must be verified, so the
                        // verification form replaces the entry form.
                        if (result) {
                            findViewById(R.id.mobile_number_form).setVisibility(View.GONE);
                            findViewById(R.id.mobile_verify_form).setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(ctxt, "Unable to update your mobile number.", Toast.LENGTH_LONG).show();
                        }
                        // Runs after both outcomes, so the update button is usable again.
                        prog.setVisibility(View.GONE);
                        update_button.setVisibility(View.VISIBLE);
                    }
                }.execute("");
            }
        });
    }
}
