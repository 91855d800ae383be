/*
 * Part of the stub server (see StubServer): the four registration pages (register.php) and the
 * lists the pages load from the server (locations, mother tongues, the rasi of a star).
 */
package stubserver;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class RegistrationEndpoints {

    /** The location levels, each listed by the name of the level above it. */
    private static final String[] LEVELS = {"country", "state", "district", "city"};
    /** The parameter that names the parent for each level after country. */
    private static final String[] PARENT_PARAMS = {null, "cname", "sname", "dname"};
    private static final String[] NEW_MEMBER_REQUIRED = {"user_name", "user_gender", "user_mobile_no", "user_password"};

    static void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("register.php", RegistrationEndpoints::register);
        endpoints.put("getx_location.php", RegistrationEndpoints::location);
        endpoints.put("getx_mother_tongue.php", (form, data) -> items(names(data.find("mother_tongues"), "name")));
        endpoints.put("getx_star.php", RegistrationEndpoints::rasi);
    }

    /**
     * A registration page. Page 1 without a user_id creates the member; every other page (and page
     * 1 sent with the member's id, an edit, whose user_password is the password it sets) saves its
     * fields on the member. The answer is the member details answer, as log-in gives it, with
     * register_step raised to the page.
     */
    static String register(StubServer.Form form, StubData data) throws Exception {
        int page = Integer.parseInt(form.get("form_type", "0"));
        if (page < 1 || page > 4) {
            return StubData.fail("Unknown registration page");
        }
        JSONObject member;
        if (page == 1 && form.get("user_id") == null) {
            for (String field : NEW_MEMBER_REQUIRED) {
                if (form.get(field, "").trim().isEmpty()) {
                    return StubData.fail("Enter " + field.replace("user_", "").replace('_', ' '));
                }
            }
            if (MemberEndpoints.findByName(data, form.get("user_mobile_no")) != null
                    || (!form.get("user_email", "").isEmpty() && MemberEndpoints.findByName(data, form.get("user_email")) != null)) {
                return StubData.fail("A member with this mobile number or email is already registered");
            }
            member = newMember(data);
        } else {
            member = page == 1 ? data.members.get(form.get("user_id")) : data.auth(form);
            if (member == null) {
                return StubData.fail(StubData.SESSION_EXPIRED);
            }
        }
        for (String key : form.keys()) {
            if (key.endsWith("[]")) {
                member.put(key.substring(0, key.length() - 2), new JSONArray(form.getAll(key)));
            } else if (!key.equals("form_type") && !key.equals("submit") && !key.equals("user_id")) {
                member.put(key, form.get(key));
            }
        }
        if (member.optString("user_mobile_code").isEmpty()) {
            member.put("user_mobile_code", "+91");
        }
        member.put("register_step", String.valueOf(Math.max(page, member.optInt("register_step", 0))));
        return data.details(member);
    }

    private static JSONObject newMember(StubData data) throws Exception {
        int last = 1000;
        for (String id : data.members.keySet()) {
            last = Math.max(last, Integer.parseInt(id.replaceAll("\\D", "")));
        }
        String id = "EZ" + (last + 1);
        JSONObject member = new JSONObject().put("user_id", id).put("register_step", "0").put("user_package_id", "1")
                .put("user_contact_verifi_status", "0").put("user_photo_status", "0").put("user_profile_created_by", "Self")
                .put("user_login_date", StubData.now().substring(0, 10));
        data.members.put(id, member);
        StubServer.log("new member " + id);
        return member;
    }

    /**
     * The places of one level (typ) inside the parent the form names: every country for
     * typ=country, the states of cname, the districts of sname, the cities of dname. A place with
     * nothing under it answers empty.
     */
    static String location(StubServer.Form form, StubData data) throws Exception {
        int level = List.of(LEVELS).indexOf(form.get("typ", ""));
        if (level < 0) {
            return "";
        }
        List<JSONObject> rows = level == 0 ? data.find("locations")
                : data.find("locations", LEVELS[level - 1], form.get(PARENT_PARAMS[level], ""));
        return items(names(rows, LEVELS[level]));
    }

    /** The rasi a star falls in (type=rasi, sname the star); an unknown star answers empty. */
    static String rasi(StubServer.Form form, StubData data) throws Exception {
        return items(names(data.find("stars", "star", form.get("sname", "")), "rasi"));
    }

    private static Set<String> names(List<JSONObject> rows, String field) {
        Set<String> names = new LinkedHashSet<>();
        for (JSONObject row : rows) {
            if (row.has(field)) {
                names.add(row.optString(field));
            }
        }
        return names;
    }

    /** A list in the option format ({"value", "label"}, the name as both); empty text for none. */
    private static String items(Set<String> names) throws Exception {
        JSONArray items = new JSONArray();
        for (String name : names) {
            items.put(new JSONObject().put("value", name).put("label", name));
        }
        return items.length() == 0 ? "" : items.toString();
    }
}
