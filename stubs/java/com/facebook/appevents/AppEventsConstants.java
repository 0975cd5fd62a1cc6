// Stand-in for the Facebook SDK's AppEventsConstants (the Facebook analytics service is not
// available here): the event and parameter names EventLogs uses, with plain values.
package com.facebook.appevents;

public class AppEventsConstants {
    /**
     * The SDK's values are fb_-prefixed, e.g. fb_mobile_level_achieved.
     */
    public static final String EVENT_NAME_COMPLETED_REGISTRATION = "CompletedRegistration";
    public static final String EVENT_NAME_ACHIEVED_LEVEL = "AchievedLevel";

    public static final String EVENT_PARAM_LEVEL = "Level";
    public static final String EVENT_PARAM_REGISTRATION_METHOD = "RegistrationMethod";
    public static final String EVENT_PARAM_CURRENCY = "Currency";
    public static final String EVENT_PARAM_CONTENT_TYPE = "ContentType";
    public static final String EVENT_PARAM_CONTENT_ID = "ContentId";
    public static final String EVENT_PARAM_SUCCESS = "Success";
}
