package com.syvarix.skywing.api;

/** The home screen's API; nothing calls it beyond its constructor yet. */
public class HomeApi extends BaseApi {
}
