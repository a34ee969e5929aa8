/*
 * Serves typed configuration values by key, each resolved from a table of parsed remote configs
 * whose conditions are evaluated against the current user, app and date. init creates the parser
 * and checker, empties the table and asks ConfigSource to load both fresh and cached configs; the
 * callbacks pass non-empty lists to updateConfigs, which rebuilds the table and sets parsed. Each
 * getter goes through getConfigValue, findConfig and parseRemoteConfig, then converts the string,
 * returning null, false or zero when the value is absent or malformed. The table, the parsed flag
 * and the ad platform are shared by all callers of the single instance.
 */
package com.zeus.config;

import android.content.Context;
import android.text.TextUtils;

import com.zeus.config.condition.checker.ConditionChecker;
import com.zeus.config.condition.checker.DefaultConditionChecker;
import com.zeus.config.condition.model.Condition;
import com.zeus.config.condition.model.ConditionParams;
import com.zeus.config.condition.model.ConditionResult;
import com.zeus.config.condition.model.ParamKey;
import com.zeus.config.condition.model.RemoteConfig;
import com.zeus.config.condition.parser.ConfigParser;
import com.zeus.config.condition.parser.DefaultConfigParser;
import com.zeus.config.entity.ConfigInfo;
import com.zeus.config.net.ConfigApi;
import com.zeus.config.source.ConfigSource;
import com.zeus.config.util.CollectionUtils;
import com.zeus.config.util.DateUtils;
import com.zeus.config.util.ValueUtils;
import com.zeus.core.ZeusSDK;
import com.zeus.core.utils.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteConfigManager {

    static final String TAG = "com.zeus.config.e";

    /**
     * Guards only the creation of the single instance in getInstance.
     */
    private static final Object lock = new Object();
    private static RemoteConfigManager instance;

    private boolean initialized;
    private ConfigParser conditionParser;
    private ConditionChecker conditionChecker;
    /**
     * Maps each config key to its parsed config; rebuilt by updateConfigs and emptied on every
     * init.
     */
    private Map<String, RemoteConfig> configMap = new HashMap<>();
    /**
     * Sent as the AD_PLATFORM condition parameter; stays "unknown" until setAdPlatform is called.
     */
    private String adPlatform = "unknown";
    /**
     * False until a non-empty config list has been parsed, and again while a new list is being
     * parsed; parseRemoteConfig answers null during those times.
     */
    private boolean parsed;
    /**
     * Key-value fallback consulted only when a key has no parsed remote config; an empty value
     * there counts as not found.
     */
    HashMap<String, String> localConfig;

    private RemoteConfigManager() {
    }

    private String parseRemoteConfig(final RemoteConfig remoteConfig, final String configKey) {
        // Until configs are parsed, even the local fallback is skipped, so every getter returns
        // its empty value.
        if (!parsed) {
            LogUtils.w(TAG, "[remote config is parsing] " + configKey);
            return null;
        }
        if (remoteConfig == null) {
            if (localConfig != null) {
                String value = localConfig.get(configKey);
                if (!TextUtils.isEmpty(value)) {
                    LogUtils.d(TAG, "-------------------------start-------------------------");
                    LogUtils.d(TAG, "[remote key-value config] " + configKey + "=" + value);
                    LogUtils.d(TAG, "--------------------------end--------------------------");
                    return value;
                }
            }
            LogUtils.w(TAG, "[not found remote config] " + configKey);
            return null;
        }
        LogUtils.d(TAG, "-------------------------start-------------------------");
        LogUtils.d(TAG, "[start execute remote config] " + configKey);
        List<Condition> conditions = remoteConfig.getConditions();
        String result = null;
        if (!CollectionUtils.isEmpty(conditions)) {
            ConditionParams conditionParams = buildConditionParams();
            // Conditions are tried in list order and the first match wins; if the checker is
            // missing, nothing matches.
            for (Condition condition : conditions) {
                if (conditionChecker != null) {
                    LogUtils.d(TAG, "[condition execute start] ");
                    final ConditionResult checkResult = conditionChecker.check(conditionParams, condition);
                    LogUtils.d(TAG, "[condition execute end] result=" + checkResult.matched);
                    if (checkResult.matched) {
                        LogUtils.d(TAG, "[condition value] " + checkResult.value);
                        result = checkResult.value;
                        break;
                    }
                }
            }
        }
        // A matched condition whose value is null also ends up with the default value here.
        if (result == null) {
            result = remoteConfig.getDefaultValue();
            LogUtils.d(TAG, "[ " + configKey + " remote config default value] " + remoteConfig.getDefaultValue());
        }
        LogUtils.d(TAG, "--------------------------end--------------------------");
        return result;
    }

    void updateConfigs(List<ConfigInfo> configs) {
        // A null or empty list keeps the old table. A non-empty one replaces it completely, and
        // for a repeated key the last parsed config wins. Configs the parser returns as null are
        // dropped, and without a parser (before init) the table ends empty while parsed still
        // becomes true.
        if (!CollectionUtils.isEmpty(configs)) {
            configMap.clear();
            parsed = false;
            for (ConfigInfo info : configs) {
                if (conditionParser != null) {
                    final RemoteConfig remoteConfig = conditionParser.parse(info);
                    if (remoteConfig != null) {
                        configMap.put(remoteConfig.getKey(), remoteConfig);
                    }
                }
            }
            parsed = true;
        }
    }

    public static RemoteConfigManager getInstance() {
        // Lazily creates the instance, checking again inside the lock so that two racing threads
        // build only one.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new RemoteConfigManager();
                }
            }
        }
        return instance;
    }

    private ConditionParams buildConditionParams() {
        ConditionParams params = new ConditionParams();
        // 用户名单
        params.put(ParamKey.USER_LIST, ZeusSDK.getInstance().getUserList());
        // 用户ID
        params.put(ParamKey.USER_ID, ZeusSDK.getInstance().getUserId());
        // 用户所在位置
        String cityCode = ZeusSDK.getInstance().getCityCode();
        // Only the first four characters of the city code are used, e.g. "110105" becomes "1101";
        // shorter or null codes leave POSITION unset.
        if (cityCode != null && cityCode.length() >= 4) {
            cityCode = cityCode.substring(0, 4);
            params.put(ParamKey.POSITION, cityCode);
        }
        // 当前游戏版本号
        params.put(ParamKey.APP_VERSION, ZeusSDK.getInstance().getAppVersionCode());
        // 子渠道号_acid
        String channel = ZeusSDK.getInstance().getChildChannel();
        // The child channel is used as is; otherwise the channel name gets "_" and the acid
        // appended, e.g. "huawei" and "12" give "huawei_12". If both are empty, the empty channel
        // name is stored.
        if (TextUtils.isEmpty(channel)) {
            channel = ZeusSDK.getInstance().getChannelName();
            if (!TextUtils.isEmpty(channel)) {
                final String acid = ZeusSDK.getInstance().getAcid();
                if (!TextUtils.isEmpty(acid)) {
                    channel += "_" + acid;
                }
            }
        }
        // Of the values that follow, the pay amount is divided as a float from hundredths to yuan,
        // so 1250 becomes 12.5. Play duration uses whole-number division from milliseconds, so
        // 185000 becomes 3 minutes.
        params.put(ParamKey.CHANNEL, channel);
        // 付费金额(元)
        params.put(ParamKey.PAY_AMOUNT, ZeusSDK.getInstance().getPayAmount() / 100f);
        // 用户累计游戏时长（分钟）
        params.put(ParamKey.PLAY_DURATION, (ZeusSDK.getInstance().getPlayDuration() / 1000L / 60L));
        // 广告平台
        params.put(ParamKey.AD_PLATFORM, adPlatform);
        // 游戏名
        params.put(ParamKey.GAME_NAME, ZeusSDK.getInstance().getGameName());
        // 日期
        params.put(ParamKey.DATE_YEAR, DateUtils.getYear());
        params.put(ParamKey.DATE_MONTH, DateUtils.getMonth());
        params.put(ParamKey.DATE_DAY, DateUtils.getDay());
        params.put(ParamKey.DATE_HOUR, DateUtils.getHour());
        params.put(ParamKey.DATE_MINUTE, DateUtils.getMinute());
        params.put(ParamKey.DATE_WEEK, DateUtils.getWeek());
        // 游戏发行商
        params.put(ParamKey.APP_PUBLISHER, ZeusSDK.getInstance().getGamePublisher());
        return params;
    }

    /**
     * Both loaders call ConfigSource.load and differ only in the callback that receives the
     * result.
     */
    private void fetchCachedConfig() {
        ConfigSource.load(new CacheConfigCallback(this));
    }

    private void fetchRemoteConfig() {
        ConfigSource.load(new FetchConfigCallback(this));
    }

    private String getConfigValue(final String configKey) {
        final RemoteConfig remoteConfig = findConfig(configKey);
        return parseRemoteConfig(remoteConfig, configKey);
    }

    private RemoteConfig findConfig(final String configKey) {
        if (!TextUtils.isEmpty(configKey)) {
            // An empty table triggers a cache load, but the lookup below reads the table as it is
            // at that moment.
            if (configMap == null || configMap.size() == 0) {
                fetchCachedConfig();
            }
            return configMap.get(configKey);
        }
        return null;
    }

    public void init(final Context ctx) {
        LogUtils.d(TAG, "[zeus remote config sdk init] v1.1.2");
        // Parser and checker are created only on the first init or after reset, but every call
        // empties the table and starts both loads again, the fresh one first.
        if (!initialized) {
            conditionParser = new DefaultConfigParser();
            conditionChecker = new DefaultConditionChecker();
            initialized = true;
            LogUtils.d(TAG, "[zeus remote config sdk init finish] success.");
        }
        configMap.clear();
        fetchRemoteConfig();
        fetchCachedConfig();
    }

    public boolean getBoolean(final String configKey) {
        // Users on the whitelist get true for every key except the two anti-addiction switches,
        // with no config lookup.
        final String userList = ZeusSDK.getInstance().getUserList();
        // 白名单用户除防沉迷开关外均返回true
        if (!"indulgence_time_switch".equals(configKey)
                && !"indulgence_pay_switch".equals(configKey) && "whitelist".equalsIgnoreCase(userList)) {
            LogUtils.d(TAG, "-------------------------start-------------------------");
            LogUtils.d(TAG, "[you are whitelist] " + configKey + " is true.");
            LogUtils.d(TAG, "--------------------------end--------------------------");
            return true;
        }
        final String configValue = getConfigValue(configKey);
        if (!TextUtils.isEmpty(configValue) && ValueUtils.isBoolean(configValue)) {
            // Boolean.valueOf yields true only for "true" in any letter case; every other path
            // returns false.
            return Boolean.valueOf(configValue);
        }
        return false;
    }

    void reset() {
        // Only clears the flag, so the next init builds a new parser and checker; the table and
        // parsed state are untouched.
        initialized = false;
    }

    public byte[] getBytes(final String configKey) {
        final String configValue = getConfigValue(configKey);
        if (!TextUtils.isEmpty(configValue)) {
            // Encodes with the platform default charset; a missing or empty value gives null
            // rather than an empty array.
            return configValue.getBytes();
        }
        return null;
    }

    public double getDouble(final String configKey) {
        final String configValue = getConfigValue(configKey);
        // Missing, empty or non-decimal values give 0; getFloat follows the same rule.
        if (!TextUtils.isEmpty(configValue) && ValueUtils.isDecimal(configValue)) {
            return Double.valueOf(configValue);
        }
        return 0d;
    }

    public float getFloat(final String configKey) {
        final String configValue = getConfigValue(configKey);
        if (!TextUtils.isEmpty(configValue) && ValueUtils.isDecimal(configValue)) {
            return Float.valueOf(configValue);
        }
        return 0f;
    }

    void requestConfigs() {
        // Sends two independent requests to ConfigApi, each with its own callback; a
        // RemoteConfigCallback result replaces the table only when it is non-empty.
        ConfigApi.request(new ConfigRequestCallback(this));
        ConfigApi.request(new RemoteConfigCallback(this));
    }

    public int getInt(final String configKey) {
        final String configValue = getConfigValue(configKey);
        // Only values accepted by ValueUtils.isInteger are parsed; anything else, including null,
        // yields 0, as in getLong.
        if (!TextUtils.isEmpty(configValue) && ValueUtils.isInteger(configValue)) {
            return Integer.valueOf(configValue);
        }
        return 0;
    }

    public long getLong(final String configKey) {
        final String configValue = getConfigValue(configKey);
        if (!TextUtils.isEmpty(configValue) && ValueUtils.isInteger(configValue)) {
            return Long.valueOf(configValue);
        }
        return 0L;
    }

    public String getString(final String configKey) {
        // Returns the resolved string unconverted, which is null when no config or fallback exists
        // or when configs are not yet parsed.
        return getConfigValue(configKey);
    }

    public void setAdPlatform(String adPlatform) {
        // Takes effect at the next lookup, since condition parameters are rebuilt on every parse.
        this.adPlatform = adPlatform;
    }
}
