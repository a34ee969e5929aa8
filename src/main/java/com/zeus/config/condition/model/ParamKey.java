package com.zeus.config.condition.model;

/**
 * The user and device parameters a condition can test, with the names the config server uses.
 */
public enum ParamKey {
    USER_LIST("user_list"),
    USER_ID("user_id"),
    POSITION("position"),
    APP_VERSION("app_version"),
    CHANNEL("channel"),
    PAY_AMOUNT("pay_amount"),
    PLAY_DURATION("play_duration"),
    AD_PLATFORM("ad_platform"),
    GAME_NAME("game_name"),
    DATE_YEAR("date_year"),
    DATE_MONTH("date_month"),
    DATE_DAY("date_day"),
    DATE_HOUR("date_hour"),
    DATE_MINUTE("date_minute"),
    DATE_WEEK("date_week"),
    APP_PUBLISHER("app_publisher");

    private final String key;

    ParamKey(String key) {
        this.key = key;
    }

    /**
     * The parameter named by the server, or null for an unknown name.
     */
    public static ParamKey of(String key) {
        for (ParamKey paramKey : values()) {
            if (paramKey.key.equalsIgnoreCase(key)) {
                return paramKey;
            }
        }
        return null;
    }
}
