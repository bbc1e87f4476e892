// Stands in for the 140Proof ad service (api.140proof.com): ads/user.json and ads/search.json answer
// one plain ad, the newest status of the seeded sponsor account (none after StubServer.noAds()); the registration calls
// (impressions/verify.json, clicks/create.json, replies/, retweets/, favorites/, friendships/create.json)
// answer 200 and are counted in StubServer.adCalls().
package stubs;

import org.json.JSONObject;

final class AdStub {

	static void handle(StubServer.Call c) throws Exception {
		if (c.p("app_id") == null) {
			c.error(400, "app_id missing");
		} else if (StubServer.noAds && c.path.startsWith("ads/")) {
			c.ok(new JSONObject().put("ads", new org.json.JSONArray()));
		} else if (c.path.equals("ads/user.json") || c.path.equals("ads/search.json")) {
			TwitterStub.Status s = TwitterStub.latest(TwitterStub.sponsor);
			String query = "ad_id=" + s.id + "&user_id=" + StubServer.enc(c.p("user_id", "")) + "&app_id=" + StubServer.enc(c.p("app_id"));
			String url = StubServer.base + "api.140proof.com/";
			JSONObject ad = new JSONObject()
					.put("user", TwitterStub.userJson(s.user))
					.put("status", new JSONObject().put("id", s.id))
					.put("text", s.text)
					.put("byline", "ads by 140 Proof")
					.put("action_urls", new JSONObject()
							.put("click_url", url + "clicks/create.json?" + query)
							.put("impression_url", url + "impressions/verify.json?" + query));
			c.ok(new JSONObject().put("ads", new org.json.JSONArray().put(ad)));
		} else if (c.path.matches("(impressions/verify|(clicks|replies|retweets|favorites|friendships)/create)\\.json")) {
			StubServer.adCalls.add(c.path);
			c.ok(new JSONObject().put("status", "ok"));
		}
	}
}
