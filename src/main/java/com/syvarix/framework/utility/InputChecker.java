package com.syvarix.framework.utility;

import java.util.regex.Pattern;

public class InputChecker {
    private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");

    /**
     * A mainland mobile number: 11 digits, "1" then 3 to 9. False for null.
     */
    public static boolean isMobile(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }
}
