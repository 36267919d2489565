package jp.norvemex.mobileid.http.a.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Default configuration source, used until the application sets its own (ConfigItems). Hosts and
 * device values have no default: device values are then read from the device.
 */
public class DefaultConfigItem implements ConfigItem {

    private final Map<String, String> mValues = new HashMap<String, String>();

    public DefaultConfigItem() {
        mValues.put("keepAliveResponse", "keepaliveresponse");
        mValues.put("maxFirmwareVersionLength", "20");
        mValues.put("maxMobileNetworkPackSize", "50");
        mValues.put("defaultXColor", "");
        mValues.put("checkSumRetryCount", "0");
    }

    @Override
    public String getIDItemValue(String key) {
        return mValues.get(key);
    }
}
