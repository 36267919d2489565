package com.evdaro.installer.module;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.model.Preferences_Factory;
import com.evdaro.w.installer.security.JNIHelper_Factory;
import com.evdaro.w.installer.security.KeyStor;
import com.evdaro.w.installer.security.KeyStor_Factory;

import de.hdodenhof.circleimageview.CircleImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App icons are fetched through Glide with the client's Basic credentials. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
  @After
  public void clearKeys() {
    System.clearProperty("mcm.keys.5");
  }

  @Test
  public void iconRequestCarriesBasicAuth() {
    System.setProperty("mcm.keys.5", "aWNvbnM6dGVzdA==");
    Context context = RuntimeEnvironment.getApplication();
    Preferences preferences = Preferences_Factory.create(() -> context.getSharedPreferences("shared", 0)).get();
    KeyStor keyStor = KeyStor_Factory.create(() -> context, () -> preferences, JNIHelper_Factory.create()).get();
    ImageLoader loader = KeyStorFactory.create(() -> context, () -> keyStor).get();

    loader.loadImage("http://127.0.0.1:9/icon.png", new CircleImageView(context));

    assertEquals("Basic aWNvbnM6dGVzdA==", loader.getGlideUrl().getHeaders().get("Authorization"));
  }
}
