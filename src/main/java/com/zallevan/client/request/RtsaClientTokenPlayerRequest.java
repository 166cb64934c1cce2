/*
 * The RTSA request that PlayerRequestRouter serves while CallbackDispatcher.FeatureFlags
 * .useClientToken is set; like AcsClientTokenPlayerRequest it keeps its parent's calls, the
 * client's token travelling in the request bundle.
 */
package com.zallevan.client.request;

class RtsaClientTokenPlayerRequest extends RtsaPlayerRequest {
    RtsaClientTokenPlayerRequest() {
    }
}
