/*
 * Part of the stub server (see StubServer): search and the member's lists (search.php), the
 * shortlist, interests and answers to password requests.
 *
 * search.php answers a JSON array of profiles (StubData.profile as the member sees them) or, when
 * the list can't be given, {"status": 0, "errors": …}. Its listType picks the list:
 *   0, 16  search: members of the sent user_gender (else the other gender) filtered by every sent
 *          field: single values equal, key[] values in the list, *_from / *_to ranges on
 *          user_age and user_height, status_keyword and edu_keyword as words in the profile;
 *          sorted by "sort" (user_id, or user_login_date newest first)
 *   2      recent visitors (collection visits, to the member), newest first
 *   3      contacts the member viewed (collection contact_views, from the member); not on the free
 *          package (user_package_id "1")
 *   4      members who viewed the member's contact (contact_views, to the member)
 *   7, 8   interests sent and received (collection interests), with their dates in expint
 *   10     password requests received and not yet answered (listSubType 0)
 *   11, 12 members of the other gender online (collection online) and featured (featured)
 *   13, 14, 15, 25  matches of the other gender by the member's partner preferences: location
 *          (user_partner_location), career (user_partner_occupation), education
 *          (user_partner_education) and all saved preferences (suggestions); errors when the
 *          preferences the list needs are not saved
 * Every list answers in pages of PAGE_SIZE: "page" counts from 0, and a request without it gets
 * the first page.
 */
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class SearchEndpoints {

    static final int PAGE_SIZE = 3;

    /** Sent fields that are not filters. */
    private static final Set<String> NOT_FILTERS = new HashSet<>(Arrays.asList(
            "listType", "listSubType", "user_id", "user_password", "submit", "page", "sort", "user_gender",
            "status_keyword", "edu_keyword", "edu_search_type", "orphan_data_value"));

    static void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("search.php", SearchEndpoints::search);
        endpoints.put("shortlist.php", SearchEndpoints::shortlist);
        endpoints.put("send_interest.php", SearchEndpoints::sendInterest);
        endpoints.put("respond_interest.php", SearchEndpoints::respondInterest);
        endpoints.put("respond_password.php", SearchEndpoints::respondPassword);
    }

    /** Thrown by a list that can't be given; its text goes back under "errors". */
    static class NoList extends Exception {
        NoList(String text) {
            super(text);
        }
    }

    /** A page of the list; a search (0, 16) needs only the member's user_id, any other list the log-in. */
    static String search(StubServer.Form form, StubData data) throws Exception {
        int listType = Integer.parseInt(form.get("listType", "0"));
        try {
            JSONObject viewer = listType == 0 || listType == 16 ? data.members.get(form.get("user_id", "")) : data.auth(form);
            if (viewer == null && listType != 0 && listType != 16) {
                throw new NoList(StubData.SESSION_EXPIRED);
            }
            List<JSONObject> found = list(listType, form, data, viewer);
            int page = Math.max(0, Integer.parseInt(form.get("page", "0")));
            JSONObject seenBy = viewer == null ? new JSONObject().put("user_id", "") : viewer;
            JSONArray answer = new JSONArray();
            for (int i = page * PAGE_SIZE; i < Math.min(found.size(), (page + 1) * PAGE_SIZE); i++) {
                answer.put(data.profile(seenBy, found.get(i)));
            }
            return answer.toString();
        } catch (NoList e) {
            return StubData.fail(e.getMessage());
        }
    }

    /** The members a listType lists for viewer, in the list's order. */
    static List<JSONObject> list(int listType, StubServer.Form form, StubData data, JSONObject viewer) throws Exception {
        String me = viewer == null ? "" : viewer.getString("user_id");
        switch (listType) {
            case 0:
            case 16:
                String gender = form.get("user_gender", viewer == null ? "" : otherGender(viewer));
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject member : data.members.values()) {
                    if (!member.getString("user_id").equals(me) && member.optString("user_gender").equals(gender) && matches(member, form)) {
                        found.add(member);
                    }
                }
                if (form.get("sort", "").equals("user_login_date")) {
                    found.sort(Comparator.comparing((JSONObject m) -> m.optString("user_login_date")).reversed());
                }
                return found;
            case 2:
                return notEmpty(newestFirst(data, "visits", "to_user_id", me, "from_user_id"), "Nobody has visited your profile yet");
            case 3:
                if (viewer.optString("user_package_id", "1").equals("1")) {
                    throw new NoList("Upgrade to a paid package to view contacts");
                }
                return notEmpty(newestFirst(data, "contact_views", "from_user_id", me, "to_user_id"), "You have not viewed any contacts yet");
            case 4:
                return notEmpty(newestFirst(data, "contact_views", "to_user_id", me, "from_user_id"), "Nobody has viewed your contact yet");
            case 7:
                return newestFirst(data, "interests", "from_user_id", me, "to_user_id");
            case 8:
                return newestFirst(data, "interests", "to_user_id", me, "from_user_id");
            case 10:
                if (!form.get("listSubType", "0").equals("0")) {
                    throw new NoList("Unknown list");
                }
                List<JSONObject> requesters = new ArrayList<>();
                for (JSONObject request : data.find("password_requests", "to_user_id", me, "status", "pending")) {
                    addMember(data, requesters, request.getString("from_user_id"));
                }
                return requesters;
            case 11:
                return notEmpty(otherGenderIn(data, viewer, "online"), "Nobody is online right now");
            case 12:
                return notEmpty(otherGenderIn(data, viewer, "featured"), "No featured profiles right now");
            case 13:
                return matches(data, viewer, "user_partner_location", "user_native_district");
            case 14:
                return matches(data, viewer, "user_partner_occupation", "user_occupation");
            case 15:
                return matches(data, viewer, "user_partner_education", "user_education");
            case 25:
                return suggestions(data, viewer);
            default:
                throw new NoList("Unknown list");
        }
    }

    static String otherGender(JSONObject member) {
        return member.optString("user_gender").equals("male") ? "female" : "male";
    }

    /** A member's values of a field: the values of an array field, or its text. */
    static List<String> values(JSONObject member, String field) throws Exception {
        List<String> values = new ArrayList<>();
        JSONArray array = member.optJSONArray(field);
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.getString(i));
        }
        if (array == null && !member.optString(field).isEmpty()) {
            values.add(member.optString(field));
        }
        return values;
    }

    /** Whether member passes every filter the search form sent. */
    static boolean matches(JSONObject member, StubServer.Form form) throws Exception {
        for (String key : form.keys()) {
            String value = form.get(key);
            if (NOT_FILTERS.contains(key) || value.isEmpty()) {
                continue;
            }
            if (key.endsWith("_from") || key.endsWith("_to")) {
                int bound = Integer.parseInt(value);
                int own = Integer.parseInt(member.optString(key.substring(0, key.lastIndexOf('_')), "0"));
                if (key.endsWith("_from") ? own < bound : own > bound) {
                    return false;
                }
            } else if (key.endsWith("[]")) {
                List<String> own = values(member, key.substring(0, key.length() - 2));
                own.retainAll(form.getAll(key));
                if (own.isEmpty()) {
                    return false;
                }
            } else if (!lowerCase(values(member, key)).contains(value.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        String eduFields = form.get("edu_search_type", "").equals("detail") ? "user_education_in_detail"
                : form.get("edu_search_type", "").equals("education") ? "user_education" : "user_education user_education_in_detail";
        List<String> fields = new ArrayList<>();
        member.keys().forEachRemaining(fields::add);
        return hasWords(member, form.get("status_keyword", ""), fields.toArray(new String[0]))
                && hasWords(member, form.get("edu_keyword", ""), eduFields.split(" "));
    }

    static List<String> lowerCase(List<String> values) {
        List<String> lower = new ArrayList<>();
        for (String value : values) {
            lower.add(value.toLowerCase(Locale.ROOT));
        }
        return lower;
    }

    /** Whether every word of keywords stands in one of member's own fields (case aside; not the partner ones). */
    static boolean hasWords(JSONObject member, String keywords, String... fields) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (!field.equals("user_password") && !field.contains("partner")) {
                text.append(' ').append(StubData.text(member, field).toLowerCase(Locale.ROOT));
            }
        }
        for (String word : keywords.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!text.toString().contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** The members named under memberField in the records of name whose field is me, newest first. */
    static List<JSONObject> newestFirst(StubData data, String name, String field, String me, String memberField) throws Exception {
        List<JSONObject> records = data.find(name, field, me);
        records.sort(Comparator.comparing((JSONObject r) -> r.optString("date")).reversed());
        List<JSONObject> members = new ArrayList<>();
        for (JSONObject record : records) {
            addMember(data, members, record.getString(memberField));
        }
        return members;
    }

    private static void addMember(StubData data, List<JSONObject> members, String userId) {
        JSONObject member = data.members.get(userId);
        if (member != null && !members.contains(member)) {
            members.add(member);
        }
    }

    static List<JSONObject> notEmpty(List<JSONObject> members, String error) throws NoList {
        if (members.isEmpty()) {
            throw new NoList(error);
        }
        return members;
    }

    /** Members of the other gender listed (by user_id) in the collection name. */
    static List<JSONObject> otherGenderIn(StubData data, JSONObject viewer, String name) throws Exception {
        List<JSONObject> members = new ArrayList<>();
        JSONArray records = data.list(name);
        for (int i = 0; i < records.length(); i++) {
            JSONObject member = data.members.get(records.getJSONObject(i).getString("user_id"));
            if (member != null && member.optString("user_gender").equals(otherGender(viewer))) {
                members.add(member);
            }
        }
        return members;
    }

    /** Members of the other gender with a value of field among the viewer's preferred ones. */
    static List<JSONObject> matches(StubData data, JSONObject viewer, String preference, String field) throws Exception {
        List<String> preferred = values(viewer, preference);
        if (preferred.isEmpty()) {
            throw new NoList("Save your partner preferences first");
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject member : data.members.values()) {
            List<String> own = values(member, field);
            own.retainAll(preferred);
            if (member.optString("user_gender").equals(otherGender(viewer)) && !own.isEmpty()) {
                found.add(member);
            }
        }
        return found;
    }

    /** Members of the other gender within every partner preference the viewer saved. */
    static List<JSONObject> suggestions(StubData data, JSONObject viewer) throws Exception {
        StringBuilder sent = new StringBuilder();
        String[][] preferences = {
                {"user_partner_age_from", "user_age_from"}, {"user_partner_age_to", "user_age_to"},
                {"user_partner_height_from", "user_height_from"}, {"user_partner_height_to", "user_height_to"},
                {"user_partner_marital_status", "user_marital_status[]"}, {"user_partner_education", "user_education[]"},
                {"user_partner_occupation", "user_occupation[]"}, {"user_partner_location", "user_native_district[]"}};
        for (String[] preference : preferences) {
            for (String value : values(viewer, preference[0])) {
                sent.append('&').append(URLEncoder.encode(preference[1], StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        }
        StubServer.Form form = StubServer.Form.parse(sent.toString());
        if (form.keys().isEmpty()) {
            throw new NoList("Save your partner preferences first");
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject member : data.members.values()) {
            if (member.optString("user_gender").equals(otherGender(viewer)) && matches(member, form)) {
                found.add(member);
            }
        }
        return found;
    }

    static String shortlist(StubServer.Form form, StubData data) throws Exception {
        JSONObject member = data.auth(form);
        String to = form.get("to_user_id", "");
        if (member == null || !data.members.containsKey(to)) {
            return StubData.fail(member == null ? StubData.SESSION_EXPIRED : "No such profile");
        }
        List<JSONObject> existing = data.find("shortlists", "from_user_id", member.getString("user_id"), "to_user_id", to);
        for (JSONObject record : existing) {
            data.remove("shortlists", record);
        }
        if (Boolean.parseBoolean(form.get("shortlist"))) {
            data.list("shortlists").put(new JSONObject().put("from_user_id", member.getString("user_id")).put("to_user_id", to)
                    .put("date", StubData.now()));
            return StubData.ok("Shortlisted");
        }
        return StubData.ok("Removed from your shortlist");
    }

    static String sendInterest(StubServer.Form form, StubData data) throws Exception {
        JSONObject member = data.auth(form);
        String to = form.get("to_user_id", "");
        if (member == null || !data.members.containsKey(to)) {
            return StubData.fail(member == null ? StubData.SESSION_EXPIRED : "No such profile");
        }
        String me = member.getString("user_id");
        if (!data.find("interests", "from_user_id", me, "to_user_id", to).isEmpty()
                || !data.find("interests", "from_user_id", to, "to_user_id", me).isEmpty()) {
            return StubData.fail("An interest between you and this member is already there");
        }
        data.list("interests").put(new JSONObject().put("from_user_id", me).put("to_user_id", to)
                .put("status", "pending").put("date", StubData.now()));
        return StubData.ok("Interest sent");
    }

    /** Accepts ("accept") or declines ("reject") the pending interest that to_user_id sent. */
    static String respondInterest(StubServer.Form form, StubData data) throws Exception {
        return answer(form, data, "interests", form.get("answer", ""), "accept", "reject", "Interest");
    }

    /** Answers the pending password request of to_user_id: s "a" accepts, "dec" declines. */
    static String respondPassword(StubServer.Form form, StubData data) throws Exception {
        return answer(form, data, "password_requests", form.get("s", ""), "a", "dec", "Password request");
    }

    /** Sets the status of the pending record of collection name that to_user_id sent the member. */
    private static String answer(StubServer.Form form, StubData data, String name, String answer, String accept,
                                 String decline, String what) throws Exception {
        JSONObject member = data.auth(form);
        if (member == null) {
            return StubData.fail(StubData.SESSION_EXPIRED);
        }
        List<JSONObject> pending = data.find(name, "from_user_id", form.get("to_user_id", ""),
                "to_user_id", member.getString("user_id"), "status", "pending");
        if (pending.isEmpty() || !(answer.equals(accept) || answer.equals(decline))) {
            return StubData.fail("No " + what.toLowerCase(Locale.ROOT) + " to answer");
        }
        boolean accepted = answer.equals(accept);
        pending.get(0).put("status", accepted ? "accepted" : "declined");
        return StubData.ok(what + (accepted ? " accepted" : " declined"));
    }
}
