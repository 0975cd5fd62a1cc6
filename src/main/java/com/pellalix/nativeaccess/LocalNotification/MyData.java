package com.pellalix.nativeaccess.LocalNotification;

import java.io.Serializable;

/**
 * One local notification: when (milliseconds), what, how it repeats ("once", "everyDay",
 * "everyWeek", "test") and the package whose launcher it opens.
 */
public class MyData implements Serializable {
    /**
     * Changing this value makes lists written under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    public long timestamp;
    public String title;
    public String body;
    public String type;
    /**
     * The package whose launcher the notification opens.
     */
    public String pacageName;

    public MyData(long timestamp, String title, String body, String type, String pacageName) {
        this.timestamp = timestamp;
        this.title = title;
        this.body = body;
        this.type = type;
        this.pacageName = pacageName;
    }
}
