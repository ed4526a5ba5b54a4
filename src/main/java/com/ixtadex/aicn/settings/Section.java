/*
 * Maps each app section to a fixed integer code and back again. The static map is filled from
 * values() after the constants exist, and fromCode returns null for any code without a section,
 * such as 12.
 */
package com.ixtadex.aicn.settings;

import java.util.HashMap;
import java.util.Map;

public enum Section
{
    Start(0),
    Destinations(1),
    Facilities(2),
    Activities(3),
    VideoImpression(4),
    MessageBoard(5),
    Ordering(6),
    Welcome(7),
    Plans(8),
    Events(9),
    Complaints(10),
    BulletinBoard(11),
    Camera(13);

    private final int code;

    Section(int code) {
        this.code = code;
    }

    private static Map<Integer, Section> sectionsByCode = new HashMap<>();
    static {
        for (Section section : Section.values())
            sectionsByCode.put(section.code, section);
    }

    public static Section fromCode(int code) {
        return sectionsByCode.get(code);
    }

    public int getCode() {
        return code;
    }

}
