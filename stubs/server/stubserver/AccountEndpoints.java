/*
 * Part of the stub server (see StubServer): the member's own screens — messages with another
 * member, package details, change of contact numbers, and the buzzer with its OTP check.
 */
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AccountEndpoints {

    private static final Random RANDOM = new Random();

    static void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("messages.php", AccountEndpoints::messages);
        endpoints.put("send_message.php", AccountEndpoints::sendMessage);
        endpoints.put("package_details.php", AccountEndpoints::packageDetails);
        endpoints.put("change_number.php", AccountEndpoints::changeNumber);
        endpoints.put("buzzer.php", AccountEndpoints::buzzer);
        endpoints.put("update_buzzer.php", AccountEndpoints::updateBuzzer);
        endpoints.put("buzzer_otp.php", AccountEndpoints::buzzerOtp);
    }

    private static boolean isPaid(JSONObject member) {
        return !"1".equals(member.optString("user_package_id", "1"));
    }

    static String messages(StubServer.Form form, StubData data) throws Exception {
        JSONObject member = data.auth(form);
        JSONObject other = data.members.get(form.get("to_user_id", ""));
        if (member == null || other == null) {
            return StubData.fail(member == null ? "Invalid user" : "No such member");
        }
        return conversation(data, member, other, "");
    }

    /** Appends the message when the member's package allows it, and answers the conversation. */
    static String sendMessage(StubServer.Form form, StubData data) throws Exception {
        JSONObject member = data.auth(form);
        JSONObject other = data.members.get(form.get("to_user_id", ""));
        if (member == null || other == null) {
            return StubData.fail(member == null ? "Invalid user" : "No such member");
        }
        String text = form.get("message", "").trim();
        if (!isPaid(member)) {
            return conversation(data, member, other, "");
        }
        if (text.isEmpty()) {
            return conversation(data, member, other, "Type a message to send");
        }
        data.list("messages").put(new JSONObject().put("from_user_id", member.getString("user_id"))
                .put("to_user_id", other.getString("user_id")).put("message_text", text)
                .put("message_date", StubData.now()).put("message_status", "0"));
        return conversation(data, member, other, "");
    }

    /**
     * The messages between the two, oldest first, each with its sender's details; the ones sent to
     * the member count as read from now on.
     */
    private static String conversation(StubData data, JSONObject member, JSONObject other, String errors) throws Exception {
        String me = member.getString("user_id");
        String them = other.getString("user_id");
        List<JSONObject> found = new ArrayList<>(data.find("messages", "from_user_id", me, "to_user_id", them));
        found.addAll(data.find("messages", "from_user_id", them, "to_user_id", me));
        found.sort((a, b) -> a.optString("message_date").compareTo(b.optString("message_date")));
        JSONArray messages = new JSONArray();
        for (JSONObject message : found) {
            JSONObject sender = data.members.get(message.getString("from_user_id"));
            if (message.getString("to_user_id").equals(me)) {
                message.put("message_status", "1");
            }
            messages.put(new JSONObject().put("user_id", sender.getString("user_id"))
                    .put("user_name", sender.optString("user_name"))
                    .put("message_date", message.getString("message_date"))
                    .put("msg_status_text", "1".equals(message.optString("message_status")) ? "Read" : "Not read yet")
                    .put("message_status", message.optString("message_status"))
                    .put("user_photograph1", sender.optString("user_photograph1"))
                    .put("message_text", message.getString("message_text")));
        }
        boolean paid = isPaid(member);
        return new JSONObject().put("status", 1).put("msg_send_status", paid ? "1" : "0")
                .put("errors", paid ? errors : "Upgrade your package to send messages")
                .put("messages", messages).toString();
    }

    /** The member's package as [name, value] pairs. */
    static String packageDetails(StubServer.Form form, StubData data) throws Exception {
        JSONObject member = data.auth(form);
        if (member == null) {
            return StubData.fail("Invalid user");
        }
        JSONObject pack = data.find("packages", "user_package_id", member.optString("user_package_id", "1")).get(0);
        int used = data.find("contact_views", "from_user_id", member.getString("user_id")).size();
        String validTill = pack.getInt("months") == 0 ? "Unlimited"
                : LocalDate.parse(member.getString("user_package_date")).plusMonths(pack.getInt("months")).toString();
        return new JSONArray()
                .put(new JSONArray().put("Package").put(pack.getString("name")))
                .put(new JSONArray().put("Price").put(pack.getString("price")))
                .put(new JSONArray().put("Contacts allowed").put(String.valueOf(pack.getInt("contacts"))))
                .put(new JSONArray().put("Contacts left").put(String.valueOf(Math.max(0, pack.getInt("contacts") - used))))
                .put(new JSONArray().put("Messages").put(pack.getBoolean("messages") ? "Allowed" : "Not allowed"))
                .put(new JSONArray().put("Valid till").put(validTill))
                .toString();
    }

    /** Saves the new numbers when the current ones match; an empty new number keeps the old one. */
    static String changeNumber(StubServer.Form form, StubData data) throws Exception {
        JSONObject member = data.auth(form);
        if (member == null) {
            return StubData.fail("Invalid user");
        }
        if (!member.optString("user_mobile_no").equals(form.get("user_mobile_no"))
                || !member.optString("user_landline_phone").equals(form.get("user_landline_phone"))) {
            return StubData.fail("Your current numbers do not match");
        }
        String mobile = form.get("new_user_mobile_no", "").trim();
        String landline = form.get("new_user_landline_phone", "").trim();
        if (mobile.isEmpty() && landline.isEmpty()) {
            return StubData.fail("Enter a new mobile or landline number");
        }
        if (!mobile.isEmpty()) {
            member.put("user_mobile_code", form.get("new_user_mobile_code", member.optString("user_mobile_code")));
            member.put("user_mobile_no", mobile);
        }
        if (!landline.isEmpty()) {
            member.put("user_landline_phone", landline);
        }
        return StubData.ok("Your contact numbers have been changed");
    }

    static JSONObject buzzerOf(StubData data, JSONObject member) throws JSONException {
        List<JSONObject> found = data.find("buzzers", "user_id", member.getString("user_id"));
        return found.isEmpty() ? null : found.get(0);
    }

    static String buzzer(StubServer.Form form, StubData data) throws Exception {
        JSONObject member = data.auth(form);
        JSONObject buzzer = member == null ? null : buzzerOf(data, member);
        if (buzzer == null) {
            return StubData.fail(member == null ? "Invalid user" : "No buzzer for this member");
        }
        JSONArray numbers = new JSONArray();
        for (String field : new String[]{"user_mobile_no", "user_landline_phone"}) {
            if (!member.optString(field).isEmpty()) {
                numbers.put(member.getString(field));
            }
        }
        String banner = buzzer.optString("bzr_banner");
        return new JSONObject().put("status", 1).put("bzr_id", buzzer.getString("bzr_id"))
                .put("bzr_banner_path", banner.isEmpty() ? "" : StubServer.BASE_URL + "admin/banners/" + banner)
                .put("bzr_type", buzzer.getInt("bzr_type")).put("bzr_msg_disply", buzzer.getInt("bzr_msg_disply"))
                .put("bzr_msg_required", buzzer.getInt("bzr_msg_required"))
                .put("banner_code_eng", buzzer.optString("banner_code_eng"))
                .put("bzr_admin_message", buzzer.optString("bzr_admin_message"))
                .put("user_mobile_no", member.optString("user_mobile_no"))
                .put("user_landline_phone", member.optString("user_landline_phone"))
                .put("number", numbers).toString();
    }

    /** Saves the sent numbers on the member and the message or acceptance on the buzzer, which counts as answered. */
    static String updateBuzzer(StubServer.Form form, StubData data) throws Exception {
        JSONObject member = data.auth(form);
        JSONObject buzzer = member == null ? null : buzzerOf(data, member);
        if (buzzer == null) {
            return StubData.fail(member == null ? "Invalid user" : "No buzzer for this member");
        }
        boolean saved = false;
        for (String field : new String[]{"user_mobile_no", "user_landline_phone"}) {
            if (!form.get(field, "").trim().isEmpty()) {
                member.put(field, form.get(field).trim());
                saved = true;
            }
        }
        if (!form.get("message", "").trim().isEmpty()) {
            buzzer.put("bzr_reply", form.get("message").trim());
            saved = true;
        }
        if ("1".equals(form.get("understand"))) {
            buzzer.put("bzr_accepted", 1);
            saved = true;
        }
        if (saved) {
            buzzer.put("bzr_answered", 1);
        }
        return new JSONObject().put("status", 1).put("action_status", saved ? 1 : 0).toString();
    }

    /** type send: a new OTP to the number (by SMS: the server log); verify: checks it; skip, where allowed. */
    static String buzzerOtp(StubServer.Form form, StubData data) throws Exception {
        JSONObject member = data.auth(form);
        JSONObject buzzer = member == null ? null : buzzerOf(data, member);
        if (buzzer == null) {
            return StubData.fail(member == null ? "Invalid user" : "No buzzer for this member");
        }
        String userId = member.getString("user_id");
        String mobile = form.get("otp_verified_mobile", "").trim();
        switch (form.get("type", "")) {
            case "send":
                if (mobile.isEmpty()) {
                    return StubData.fail("Choose or enter a number");
                }
                for (JSONObject old : data.find("otps", "user_id", userId)) {
                    data.remove("otps", old);
                }
                String otp = String.valueOf(1000 + RANDOM.nextInt(9000));
                data.list("otps").put(new JSONObject().put("user_id", userId).put("mobile", mobile).put("otp", otp));
                StubServer.log("SMS to " + mobile + ": your OTP is " + otp);
                return StubData.ok("OTP sent to " + mobile);
            case "verify":
                List<JSONObject> found = data.find("otps", "user_id", userId, "mobile", mobile, "otp", form.get("otp", ""));
                if (found.isEmpty()) {
                    return StubData.fail("The OTP is not correct");
                }
                data.remove("otps", found.get(0));
                member.put("user_contact_verifi_status", "1");
                buzzer.put("bzr_verified_mobile", mobile);
                return StubData.ok("Your number is verified");
            case "skip":
                if (buzzer.getInt("bzr_msg_required") != 0) {
                    return StubData.fail("Verify your number to continue");
                }
                buzzer.put("bzr_skipped", 1);
                return StubData.ok("Skipped");
            default:
                return StubData.fail("Unknown request");
        }
    }
}
