/*
 * Maps an integer season number to its resource-name prefix, a hex colour string and an opening
 * movie resource, with each static lookup going through toEnum.
 */
package com.renralia.joshige.tenka.util;

import com.renralia.joshige.tenka.R;

public enum SeasonType {
    /**
     * Both seasons use the same movie resource, R.raw.opmv.
     */
    FIRST_SEASON(1, "first_season_", "#ffffff", R.raw.opmv),
    SECOND_SEASON(2, "second_season_", "#5f5bba", R.raw.opmv);

    private final int type;
    private final String typeStr;
    private final String color;
    private final int movieResourceId;

    private SeasonType(final int value, String typeStr, String color, int movieResourceId) {
        this.type = value;
        this.typeStr = typeStr;
        this.color = color;
        this.movieResourceId = movieResourceId;
    }

    // 該当する値がない場合はFIRST_SEASON
    private static final SeasonType toEnum(final int value) {
        // Linear search over the constants; an unknown number such as 99 falls back to
        // FIRST_SEASON, so getType(99) returns 1 and getTypeStr(99) returns "first_season_".
        for (SeasonType type : SeasonType.values()) {
            if (type.type == value) {
                return type;
            }
        }
        return FIRST_SEASON;
    }

    public int getType() {
        return this.type;
    }

    public static final int getType(final int value) {
        return toEnum(value).type;
    }

    public static final String getTypeStr(final int value) {
        return toEnum(value).typeStr;
    }

    public static final String getColor(final int value) {
        return toEnum(value).color;
    }

    public static final int getMovieResourceId(final int value) {
        return toEnum(value).movieResourceId;
    }
}
