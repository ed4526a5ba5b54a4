package com.ixtadex.aicn.ordering;

import java.util.HashMap;
import java.util.Map;

/**
 * Unit type of an article, stored as a stable code.
 */
public enum PortionType
{
    Other(0);

    private final int code;

    PortionType(int code) {
        this.code = code;
    }

    private static Map<Integer, PortionType> typesByCode = new HashMap<>();
    static {
        for (PortionType type : PortionType.values())
            typesByCode.put(type.code, type);
    }

    /**
     * Unknown codes give Other, never null.
     */
    public static PortionType fromCode(int code) {
        PortionType type = typesByCode.get(code);
        return type != null ? type : Other;
    }
}
