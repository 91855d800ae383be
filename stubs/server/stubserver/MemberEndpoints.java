/*
 * Part of the stub server (see StubServer): log-in, member details, forgotten password and the
 * contact form.
 */
package stubserver;

import java.util.Map;

import org.json.JSONObject;

class MemberEndpoints {

    static void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("login.php", MemberEndpoints::logIn);
        endpoints.put("user_details.php", MemberEndpoints::userDetails);
        endpoints.put("forgot_password.php", MemberEndpoints::forgotPassword);
        endpoints.put("contact_us.php", MemberEndpoints::contactUs);
    }

    /** The member a user name stands for: the profile id, the mobile number or the email. */
    static JSONObject findByName(StubData data, String name) throws Exception {
        for (JSONObject member : data.members.values()) {
            if (name.equalsIgnoreCase(member.getString("user_id")) || name.equals(member.optString("user_mobile_no"))
                    || name.equalsIgnoreCase(member.optString("user_email"))) {
                return member;
            }
        }
        return null;
    }

    static String logIn(StubServer.Form form, StubData data) throws Exception {
        JSONObject member = findByName(data, form.get("user_name", ""));
        if (member == null || !member.getString("user_password").equals(form.get("user_password"))) {
            return StubData.fail("Invalid user name or password");
        }
        return data.details(member);
    }

    static String userDetails(StubServer.Form form, StubData data) throws Exception {
        JSONObject member = data.auth(form);
        return member == null ? StubData.fail(StubData.SESSION_EXPIRED) : data.details(member);
    }

    /** Sends the member's password by SMS: here, to the server's log. */
    static String forgotPassword(StubServer.Form form, StubData data) throws Exception {
        JSONObject member = findByName(data, form.get("user_name", ""));
        if (member == null) {
            return StubData.fail("No member with that profile id, mobile number or email");
        }
        String mobile = member.optString("user_mobile_no");
        StubServer.log("SMS to " + mobile + ": your password is " + member.getString("user_password"));
        return StubData.ok("Your password has been sent to your mobile number ending in "
                + mobile.substring(Math.max(0, mobile.length() - 3)));
    }

    static String contactUs(StubServer.Form form, StubData data) throws Exception {
        for (String field : new String[]{"name", "mobile", "message"}) {
            if (form.get(field, "").trim().isEmpty()) {
                return StubData.fail("Enter your " + field);
            }
        }
        data.list("contact_messages").put(new JSONObject().put("name", form.get("name")).put("mobile", form.get("mobile"))
                .put("message", form.get("message")).put("date", StubData.now()));
        return StubData.ok("Thank you, we will contact you soon");
    }
}
