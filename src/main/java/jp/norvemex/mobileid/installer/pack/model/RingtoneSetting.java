package jp.norvemex.mobileid.installer.pack.model;

/** Sound URIs a pack offers as the default ringtone, notification and alarm (null = none). */
public class RingtoneSetting {
    public String mDefaultRingtone;
    public String mDefaultNotification;
    public String mDefaultAlarm;
}
