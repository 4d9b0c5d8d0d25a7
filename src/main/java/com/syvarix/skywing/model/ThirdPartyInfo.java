package com.syvarix.skywing.model;

/**
 *@第三方登陆信息
 */
public class ThirdPartyInfo {
}
