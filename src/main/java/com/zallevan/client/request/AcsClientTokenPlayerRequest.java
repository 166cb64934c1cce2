/*
 * The ACS request that PlayerRequestRouter serves while CallbackDispatcher.FeatureFlags
 * .useClientToken is set. It talks to the platform exactly like AcsPlayerRequest: the client's
 * own token travels in the request bundle (accessToken / originalAccessToken), which the shared
 * calls already send.
 */
package com.zallevan.client.request;

class AcsClientTokenPlayerRequest extends AcsPlayerRequest {
    AcsClientTokenPlayerRequest() {
    }
}
