package jp.norvemex.mobileid.http.a.a;

/**
 * Source of the network layer's configuration values (ConfigItems implements it; c is the default).
 */
public interface a {
    String getIDItemValue(String key);
}
