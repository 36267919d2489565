package jp.norvemex.mobileid.installer.pack.model;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

/** An intent filter of a preferred activity with the sample intents it is set for. */
public class PreferredIntentFilter {
    public IntentFilter filter;
    public ArrayList<Intent> sampleIntents;
}
