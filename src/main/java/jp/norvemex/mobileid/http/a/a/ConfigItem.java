package jp.norvemex.mobileid.http.a.a;

/**
 * Source of the network layer's configuration values (ConfigItems implements it; DefaultConfigItem is the default).
 */
public interface ConfigItem {
    String getIDItemValue(String key);
}
