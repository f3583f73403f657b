package com.syvetra.myaccount;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * The data sent to the My Account service: each field set is sent under its JSON name, fields
 * never set are left out.
 */
public class MyAccountRequest {

    public enum Field2 {
        ACTIVATION_CODE("ActivationCode"),
        EMAIL("Email"),
        COMPUTER_ID("ComputerId"),
        COUNTRY("Country"),
        CULTURE("Culture"),
        PASSWORD("Password");

        private final String key;

        Field2(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private final Map<Field2, String> fields = new EnumMap<Field2, String>(Field2.class);

    /**
     * A null value removes the field.
     */
    public void setField(Field2 field, String value) {
        if (value == null) {
            fields.remove(field);
        } else {
            fields.put(field, value);
        }
    }

    public String getField(Field2 field) {
        return fields.get(field);
    }

    public String toJson() throws JSONException {
        JSONObject root = new JSONObject();
        for (Map.Entry<Field2, String> entry : fields.entrySet()) {
            root.put(entry.getKey().getKey(), entry.getValue());
        }
        return root.toString();
    }
}
