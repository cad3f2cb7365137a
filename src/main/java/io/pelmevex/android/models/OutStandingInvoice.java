/*
 * Holds one unpaid invoice parsed from server JSON. Every key is required, so a missing or
 * mistyped value throws JSONException out of the constructor.
 */
package io.pelmevex.android.models;

import org.json.JSONException;
import org.json.JSONObject;

public class OutStandingInvoice {
    public String name;
    public String code;
    public Double amount;
    public Integer bill_id;
    public String bill_number;

    public OutStandingInvoice(JSONObject obj) throws JSONException {
        name = obj.getString("name");
        code = obj.getString("code");
        bill_id = obj.getInt("bill_id");
        bill_number = obj.getString("bill_number");
        amount = obj.getDouble("amount");
    }
}
