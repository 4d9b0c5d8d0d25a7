package com.syvarix.skywing.api;

/** The home screen's API object (HomeAdsFunc): BaseApi's server URL and session cookie, with no calls of its own. */
public class HomeApi extends BaseApi {
}
