package jp.norvemex.mobileid.installer.widget;

public class Constants {
    /** Bundle key of the dialog messages: true when the user chose to set up Wi-Fi. */
    public static final String PARAM_SET_UP_WIFI = "param_set_up_wifi";
}
