package jp.norvemex.mobileid.http.tasks.mts;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.DefaultConfigItem;

/**
 * Static holder of one configuration source shared by all callers; every lookup goes through
 * getValue.
 */
public class ConfigItemsHubble {
    private final static Logger log = Logger.getLogger(ConfigItemsHubble.class);

    // key values
    //Hubble flavor
    public static final String CHARGE_HOST_NAME = "chargeHostName";
    public static final String NON_CHARGE_HOST_NAME = "nonChargeHostName";
    public static final String KEEP_ALIVE_PAGE = "keepalivePage";
    public static final String KEEP_ALIVE_RESPONSE = "keepAliveResponse";
    public static final String ION_LOG_LEVEL = "appsLibIonLogLevel";
    public static final String CHECKSUM_RETRY_COUNT = "checkSumRetryCount";
    public static final String MAX_FIRMWARE_VERSION_LENGTH = "maxFirmwareVersionLength";
    /**
     * BatchFileDownload reads this as a whole number of megabytes, so the value must parse as an
     * int.
     */
    public static final String MAX_MOBILE_NETWORK_PACK_SIZE = "maxMobileNetworkPackSize";

    // device values
    public static final String DEVICE_MEID = "MEID";
    public static final String DEVICE_MDN = "MDN";
    public static final String DEVICE_MODEL = "deviceModel";
    public static final String DEVICE_MANUFACTURER = "deviceManufacturer";
    public static final String DEVICE_CARRIER = "deviceCarrier";
    public static final String DEVICE_VERSION = "deviceVersion";
    public static final String DEVICE_COLOR = "deviceColor";
    public static final String DEVICE_OS = "deviceOs";
    public static final String DEVICE_OS_VERSION = "deviceOsVersion";
    public static final String DEVICE_ID_VERSIONCODE = "deviceIdVersionCode";

    // config item interface supplying the configuration values
    private static jp.norvemex.mobileid.http.a.a.ConfigItem configItemInterface = null;

    /**
     * set config item interface supplying the configuration values
     *
     * @param items    Config item interface
     */
    public static void setConfigItem(jp.norvemex.mobileid.http.a.a.ConfigItem items){
        // Passing null makes the next getValue install the defaults again.
        configItemInterface = items;
    }

    /**
     * Get the value for a requested field.
     * If object has not been initialized, one with default values will be created.
     *
     * @param key    key for the configuration value
     * @return    value of the key
     */
    public static String getValue(String key){
        if (configItemInterface == null) {
            if (log.isVerboseLoggable()) {
                log.v("getValue(): configItemInterface is null and not initialize; will be initialized to defaults");
            }
            // The default source is created once and kept until setConfigItem replaces it.
            configItemInterface = new DefaultConfigItem();
        }
        return configItemInterface.getIDItemValue(key);
    }
}
