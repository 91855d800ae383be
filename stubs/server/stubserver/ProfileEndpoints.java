/*
 * Part of the stub server (see StubServer): the profile viewer's calls. A profile's details (a
 * fetch counts as a visit), the featured profiles shown under it, block and unblock, reports and
 * photo requests. Each call comes from a logged-in member (user_id, user_password) about the
 * member of to_user_id.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class ProfileEndpoints {

    static final int FEATURED_COUNT = 3;

    /** A call between the viewer and the member of to_user_id. */
    interface Between {
        String handle(StubServer.Form form, StubData data, JSONObject viewer, JSONObject member) throws Exception;
    }

    static void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("profile_details.php", between(ProfileEndpoints::profileDetails));
        endpoints.put("featured_profiles.php", between(ProfileEndpoints::featuredProfiles));
        endpoints.put("block_user.php", between(ProfileEndpoints::blockUser));
        endpoints.put("report.php", between(ProfileEndpoints::report));
        endpoints.put("photo_request.php", between(ProfileEndpoints::photoRequest));
    }

    private static StubServer.Endpoint between(Between call) {
        return (form, data) -> {
            JSONObject viewer = data.auth(form);
            if (viewer == null) {
                return StubData.fail(StubData.SESSION_EXPIRED);
            }
            JSONObject member = data.members.get(form.get("to_user_id", ""));
            return member == null ? StubData.fail("No such profile") : call.handle(form, data, viewer, member);
        };
    }

    private static boolean blocked(StubData data, JSONObject from, JSONObject to) throws Exception {
        return !data.find("blocks", "from_user_id", from.getString("user_id"), "to_user_id", to.getString("user_id")).isEmpty();
    }

    /** A member hides from the viewer when the member's profile is hidden or the member blocked the viewer. */
    private static boolean hidden(StubData data, JSONObject viewer, JSONObject member) throws Exception {
        return "0".equals(member.optString("disply_status")) || blocked(data, member, viewer);
    }

    static String profileDetails(StubServer.Form form, StubData data, JSONObject viewer, JSONObject member) throws Exception {
        if (hidden(data, viewer, member)) {
            return new JSONObject().put("disply_status", "0")
                    .put("disply_status_msg", member.optString("disply_status_msg", "This profile is not available")).toString();
        }
        String viewerId = viewer.getString("user_id");
        String memberId = member.getString("user_id");
        if (!viewerId.equals(memberId)) {
            // one visit a pair, carrying the date of the latest one
            List<JSONObject> visits = data.find("visits", "from_user_id", viewerId, "to_user_id", memberId);
            if (visits.isEmpty()) {
                data.list("visits").put(new JSONObject().put("from_user_id", viewerId).put("to_user_id", memberId)
                        .put("date", StubData.now()));
            } else {
                visits.get(0).put("date", StubData.now());
            }
        }
        return data.profile(viewer, member).toString();
    }

    /**
     * A few other members of the viewed profile's gender: the site's featured members (collection
     * featured) first, then premium ones, then the rest; never the viewer or a hidden member.
     */
    static String featuredProfiles(StubServer.Form form, StubData data, JSONObject viewer, JSONObject shown) throws Exception {
        List<List<JSONObject>> ranks = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (JSONObject member : data.members.values()) {
            if (member == viewer || member == shown || hidden(data, viewer, member)
                    || !member.optString("user_gender").equals(shown.optString("user_gender"))) {
                continue;
            }
            int rank = !data.find("featured", "user_id", member.getString("user_id")).isEmpty() ? 0
                    : member.optString("user_package_id", "1").equals("1") ? 2 : 1;
            ranks.get(rank).add(member);
        }
        JSONArray answer = new JSONArray();
        for (List<JSONObject> rank : ranks) {
            for (JSONObject member : rank) {
                if (answer.length() < FEATURED_COUNT) {
                    answer.put(data.profile(viewer, member));
                }
            }
        }
        return answer.toString();
    }

    /** act "block" or "unblock"; later profile answers carry user_blocked_status. */
    static String blockUser(StubServer.Form form, StubData data, JSONObject viewer, JSONObject member) throws Exception {
        String memberId = member.getString("user_id");
        List<JSONObject> blocks = data.find("blocks", "from_user_id", viewer.getString("user_id"), "to_user_id", memberId);
        String act = form.get("act", "");
        if (act.equals("block")) {
            if (!blocks.isEmpty()) {
                return StubData.fail("You have already blocked " + memberId);
            }
            data.list("blocks").put(new JSONObject().put("from_user_id", viewer.getString("user_id")).put("to_user_id", memberId));
            return StubData.ok(memberId + " has been blocked");
        }
        if (act.equals("unblock")) {
            if (blocks.isEmpty()) {
                return StubData.fail(memberId + " is not blocked");
            }
            data.remove("blocks", blocks.get(0));
            return StubData.ok(memberId + " has been unblocked");
        }
        return StubData.fail("Unknown action");
    }

    static String report(StubServer.Form form, StubData data, JSONObject viewer, JSONObject member) throws Exception {
        String reason = form.get("reason", "").trim();
        if (reason.isEmpty()) {
            return StubData.fail("Enter the reason for your report");
        }
        data.list("reports").put(new JSONObject().put("from_user_id", viewer.getString("user_id"))
                .put("to_user_id", member.getString("user_id")).put("reason", reason).put("date", StubData.now()));
        return StubData.ok("Thank you, we will look into your report");
    }

    static String photoRequest(StubServer.Form form, StubData data, JSONObject viewer, JSONObject member) throws Exception {
        String viewerId = viewer.getString("user_id");
        String memberId = member.getString("user_id");
        if (!member.optString("user_photograph1").isEmpty()) {
            return StubData.fail(memberId + " already has a photo");
        }
        if (!data.find("photo_requests", "from_user_id", viewerId, "to_user_id", memberId).isEmpty()) {
            return StubData.fail("You have already sent a photo request to " + memberId);
        }
        data.list("photo_requests").put(new JSONObject().put("from_user_id", viewerId).put("to_user_id", memberId)
                .put("date", StubData.now()));
        return StubData.ok("Your photo request has been sent to " + memberId);
    }
}
