package com.syvarix.skywing.api;

import com.syvarix.framework.http.JsonHttpResponseHandler;

/** Virtual actors: the actor groups, and activating actors with a code. */
public class VirtualRealityApi extends BaseApi {

	/** Binds an activation code (typed or scanned) to the signed-in user. */
	public void bindArUser(String code, JsonHttpResponseHandler responseHandler) {
		httpClient.post(buildUrl("/app/actor/bind.do"), params("code", code), responseHandler);
	}

	/** The reply's actorGroups[] are ActorGroup beans, their groups[] VirtualActor beans. */
	public void getActorGroups(JsonHttpResponseHandler responseHandler) {
		httpClient.get(buildUrl("/app/actor/groups.do"), params(), responseHandler);
	}
}
