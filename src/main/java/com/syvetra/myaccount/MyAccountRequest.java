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

    public enum Field {
        ACTIVATION_CODE("ActivationCode"),
        EMAIL("Email"),
        COMPUTER_ID("ComputerId"),
        COUNTRY("Country"),
        CULTURE("Culture"),
        PASSWORD("Password");

        private final String key;

        Field(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private final Map<Field, String> fields = new EnumMap<Field, String>(Field.class);

    /**
     * A null value removes the field.
     */
    public void setField(Field field, String value) {
        if (value == null) {
            fields.remove(field);
        } else {
            fields.put(field, value);
        }
    }

    public String getField(Field field) {
        return fields.get(field);
    }

    public String toJson() throws JSONException {
        JSONObject root = new JSONObject();
        for (Map.Entry<Field, String> entry : fields.entrySet()) {
            root.put(entry.getKey().getKey(), entry.getValue());
        }
        return root.toString();
    }
}
