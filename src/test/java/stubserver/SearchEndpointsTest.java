package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules of search.php and the row actions, straight on the stub data. */
public class SearchEndpointsTest {

    StubData data;

    @Before
    public void setUp() {
        data = StubData.load();
    }

    /** The answer of search.php with the form fields given, by EZ1001 (female, free package) unless they say. */
    String search(String fields) throws Exception {
        return SearchEndpoints.search(StubServer.Form.parse(fields + "&user_id=EZ1001&user_password=anitha123"), data);
    }

    List<String> ids(String answer) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray profiles = new JSONArray(answer);
        for (int i = 0; i < profiles.length(); i++) {
            ids.add(profiles.getJSONObject(i).getString("user_id"));
        }
        return ids;
    }

    String errors(String answer) throws Exception {
        return new JSONObject(answer).getString("errors");
    }

    @Test
    public void searchFiltersTheSentGenderBySingleArrayAndRangeFieldsInPages() throws Exception {
        assertEquals(List.of("EZ1002", "EZ1003", "EZ1004"), ids(search("listType=0&user_gender=male")));
        assertEquals(List.of("EZ1007", "EZ1008"), ids(search("listType=0&user_gender=male&page=1")));
        assertEquals(List.of(), ids(search("listType=0&user_gender=male&page=2")));
        assertEquals(List.of("EZ1001", "EZ1005", "EZ1006"), ids(search("listType=16&user_id=EZ1002&user_gender=female")));
        assertEquals(List.of("EZ1002", "EZ1008"),
                ids(search("listType=0&user_gender=male&user_occupation%5B%5D=Software+Professional&user_occupation%5B%5D=Teacher")));
        assertEquals(List.of("EZ1002", "EZ1003"), ids(search("listType=0&user_gender=male&user_age_from=28&user_age_to=31")));
        assertEquals(List.of("EZ1003"), ids(search("listType=0&user_gender=male&user_native_district=thrissur&user_height_to=170")));
        assertEquals(List.of("EZ1003"), ids(search("listType=0&user_gender=male&user_education%5B%5D=MBBS")));
        assertEquals(List.of("EZ1003"), ids(search("listType=0&user_gender=male&status_keyword=doctor")));
    }

    @Test
    public void eachListHasItsRule() throws Exception {
        assertEquals(List.of("EZ1007", "EZ1002"), ids(search("listType=2")));
        assertTrue(errors(search("listType=3")).contains("paid package"));
        assertEquals(List.of("EZ1005", "EZ1001"), ids(search("listType=3&user_id=EZ1002&user_password=rahul123")));
        assertEquals(List.of("EZ1002"), ids(search("listType=4")));
        JSONObject sent = new JSONArray(search("listType=7")).getJSONObject(0);
        assertEquals("EZ1003", sent.getString("user_id"));
        assertEquals("2026-12-03 18:40:00", sent.getJSONObject("expint").getString("date"));
        JSONObject received = new JSONArray(search("listType=8")).getJSONObject(0);
        assertEquals(2, received.getJSONObject("expint").getInt("status"));
        assertEquals(List.of("EZ1004"), ids(search("listType=10&listSubType=0")));
        assertEquals(List.of("EZ1003"), ids(search("listType=11")));
        data.list("online").remove(0);
        assertTrue(errors(search("listType=11")).contains("online"));
        assertEquals(List.of("EZ1004"), ids(search("listType=12")));
        assertEquals(List.of("EZ1008"), ids(search("listType=13&page=1")));
        assertEquals(List.of("EZ1002", "EZ1003", "EZ1008"), ids(search("listType=14")));
        assertEquals(List.of("EZ1007", "EZ1008"), ids(search("listType=15&page=1")));
        assertEquals(List.of("EZ1002", "EZ1008"), ids(search("listType=25")));
        for (String preference : new String[]{"age_from", "age_to", "height_from", "height_to", "marital_status", "education", "occupation", "location"}) {
            data.members.get("EZ1001").remove("user_partner_" + preference);
        }
        for (String listType : new String[]{"13", "14", "15", "25"}) {
            assertTrue(errors(search("listType=" + listType)).contains("partner preferences"));
        }
        assertTrue(errors(SearchEndpoints.search(StubServer.Form.parse("listType=7&user_id=EZ1001&user_password=no"), data)).contains("log in"));
    }

    @Test
    public void rowActionsChangeLaterAnswers() throws Exception {
        String me = "user_id=EZ1001&user_password=anitha123&";
        SearchEndpoints.shortlist(StubServer.Form.parse(me + "to_user_id=EZ1004&shortlist=true"), data);
        assertEquals("1", new JSONArray(search("listType=12")).getJSONObject(0).getString("shortlist"));
        SearchEndpoints.shortlist(StubServer.Form.parse(me + "to_user_id=EZ1004&shortlist=false"), data);
        assertEquals("0", new JSONArray(search("listType=12")).getJSONObject(0).getString("shortlist"));

        assertEquals(1, new JSONObject(SearchEndpoints.sendInterest(StubServer.Form.parse(me + "to_user_id=EZ1004"), data)).getInt("status"));
        assertEquals(0, new JSONObject(SearchEndpoints.sendInterest(StubServer.Form.parse(me + "to_user_id=EZ1004"), data)).getInt("status"));
        assertEquals(List.of("EZ1004", "EZ1003"), ids(search("listType=7")));

        assertEquals(1, new JSONObject(SearchEndpoints.respondInterest(StubServer.Form.parse(me + "to_user_id=EZ1002&answer=reject"), data)).getInt("status"));
        assertEquals(6, new JSONArray(search("listType=8")).getJSONObject(0).getJSONObject("expint").getInt("status"));

        assertEquals(1, new JSONObject(SearchEndpoints.respondPassword(StubServer.Form.parse(me + "to_user_id=EZ1004&s=a"), data)).getInt("status"));
        assertEquals("accepted", data.find("password_requests", "from_user_id", "EZ1004").get(0).getString("status"));
        assertEquals(List.of(), ids(search("listType=10&listSubType=0")));
    }
}
