/*
 * Part of the stub server (see StubServer): its in-memory data, loaded from stubs/data.json.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubData {

    public final String folderName;
    public final JSONObject settings;
    /** Members by user_id: every saved field under its form tag, in the seed's order. */
    public final Map<String, JSONObject> members = new LinkedHashMap<>();
    private final JSONObject root;

    private StubData(JSONObject root) throws JSONException {
        this.root = root;
        folderName = root.getString("folder_name");
        settings = root.getJSONObject("settings");
        JSONArray seeded = root.getJSONArray("members");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject member = seeded.getJSONObject(i);
            members.put(member.getString("user_id"), member);
        }
    }

    public static StubData load() {
        try {
            return new StubData(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stubs/data.json could not be read", e);
        }
    }

    /** A named collection of the seed (interests, messages, …); created empty when absent. */
    public JSONArray list(String name) throws JSONException {
        if (!root.has(name)) {
            root.put(name, new JSONArray());
        }
        return root.getJSONArray(name);
    }

    /** The records of a collection whose fields hold the given values (pairs of field and value). */
    public List<JSONObject> find(String name, String... fieldsAndValues) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray records = list(name);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            boolean matches = true;
            for (int f = 0; f < fieldsAndValues.length; f += 2) {
                matches &= fieldsAndValues[f + 1].equals(record.optString(fieldsAndValues[f], null));
            }
            if (matches) {
                found.add(record);
            }
        }
        return found;
    }

    public void remove(String name, JSONObject record) throws JSONException {
        JSONArray records = list(name);
        for (int i = 0; i < records.length(); i++) {
            if (records.get(i) == record) {
                records.remove(i);
                return;
            }
        }
    }

    /** The member whose user_id and user_password the form carries; null when they don't match. */
    public JSONObject auth(StubServer.Form form) throws JSONException {
        JSONObject member = members.get(form.get("user_id", ""));
        return member != null && member.getString("user_password").equals(form.get("user_password")) ? member : null;
    }

    /** The member details answer: the member's saved fields, the page to open and the help contacts. */
    public String details(JSONObject member) throws JSONException {
        JSONObject userData = new JSONObject(member.toString());
        // 1 locks the member's registration page 1 against edits; 0, open, unless the member's data says
        userData.put("form_lock_flag", member.optString("form_lock_flag", "0"));
        return new JSONObject()
                .put("status", 1)
                .put("user_data", userData)
                .put("redirect_page", redirectPage(member))
                .put("payment_help_number", settings.getString("payment_help_number"))
                .put("contact_whatsapp_link", settings.getString("contact_whatsapp_link"))
                .toString();
    }

    /**
     * The page log-in opens, as the site works it out: 1 (the buzzer) while the member's buzzer is
     * not answered, then 2 (its OTP check) until a number is verified or, where allowed, the check
     * skipped; 0 (home) otherwise.
     */
    private int redirectPage(JSONObject member) throws JSONException {
        JSONObject buzzer = AccountEndpoints.buzzerOf(this, member);
        if (buzzer == null) {
            return 0;
        }
        if (!buzzer.has("bzr_answered")) {
            return 1;
        }
        return buzzer.has("bzr_verified_mobile") || buzzer.has("bzr_skipped") ? 0 : 2;
    }

    /** What every endpoint answers for an unknown member or a wrong password. */
    static final String SESSION_EXPIRED = "Your session has expired, please log in again";

    /** A failed answer: status 0 with the text under each key the app reads it from. */
    public static String fail(String text) throws JSONException {
        return new JSONObject().put("status", 0).put("reason", text).put("errors", text).put("message", text).toString();
    }

    /** A successful answer with its text under "message" and "errors" (which some screens show). */
    public static String ok(String text) throws JSONException {
        return new JSONObject().put("status", 1).put("message", text).put("errors", text).toString();
    }

    public static String now() throws JSONException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** A member's text field; an array field (several picks) joined with commas. */
    public static String text(JSONObject member, String field) throws JSONException {
        JSONArray values = member.optJSONArray(field);
        if (values == null) {
            return member.optString(field, "");
        }
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            parts.add(values.getString(i));
        }
        return String.join(", ", parts);
    }

    /** A range the member saved ("24 - 32 Yrs"), from the ends saved only; empty when neither is. */
    private static String range(JSONObject member, String field, String unit) throws JSONException {
        List<String> ends = new ArrayList<>();
        for (String end : new String[]{text(member, field + "_from"), text(member, field + "_to")}) {
            if (!end.isEmpty()) {
                ends.add(end);
            }
        }
        return ends.isEmpty() ? "" : String.join(" - ", ends) + unit;
    }

    /**
     * The profile of member as viewer sees it (the app's Profile fields): its details, whether the
     * viewer shortlisted or blocked it, and the interest between the two (expint).
     */
    public JSONObject profile(JSONObject viewer, JSONObject member) throws JSONException {
        String viewerId = viewer.getString("user_id");
        String memberId = member.getString("user_id");
        JSONObject profile = new JSONObject();
        for (Iterator<String> keys = member.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("user_password") && !key.startsWith("user_partner_")) {
                profile.put(key, text(member, key));
            }
        }
        profile.put("location", text(member, "user_native_city") + ", " + text(member, "user_native_district"));
        profile.put("user_partner_age", range(member, "user_partner_age", " Yrs"));
        profile.put("user_partner_height", range(member, "user_partner_height", " cm"));
        for (String field : new String[]{"user_partner_education", "user_partner_marital_status", "user_partner_occupation", "user_partner_location"}) {
            profile.put(field, text(member, field));
        }
        profile.put("shortlist", find("shortlists", "from_user_id", viewerId, "to_user_id", memberId).isEmpty() ? "0" : "1");
        profile.put("user_blocked_status", find("blocks", "from_user_id", viewerId, "to_user_id", memberId).isEmpty() ? 0 : 1);
        JSONObject expint = new JSONObject().put("status", 0).put("text", "Send Interest");
        for (JSONObject interest : find("interests", "from_user_id", viewerId, "to_user_id", memberId)) {
            String status = interest.getString("status");
            expint.put("status", status.equals("pending") ? 1 : status.equals("accepted") ? 3 : 4)
                    .put("text", status.equals("pending") ? "Interest Sent" : status.equals("accepted") ? "Interest Accepted" : "Interest Declined")
                    .put("date", interest.getString("date"));
        }
        for (JSONObject interest : find("interests", "from_user_id", memberId, "to_user_id", viewerId)) {
            String status = interest.getString("status");
            expint.put("status", status.equals("pending") ? 2 : status.equals("accepted") ? 5 : 6)
                    .put("text", status.equals("pending") ? "Interest Received" : status.equals("accepted") ? "You Accepted" : "You Declined")
                    .put("date", interest.getString("date"));
        }
        profile.put("expint", expint);
        return profile;
    }
}
