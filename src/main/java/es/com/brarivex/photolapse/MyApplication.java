/*
 * Sets up the application process before any screen starts. MultiDex is installed while the base
 * context is attached. onCreate then starts the Mobile Ads SDK and sets a global request
 * configuration that marks a fixed list of device ids as test devices.
 */
package es.com.brarivex.photolapse;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;
import java.util.List;

public class MyApplication extends android.app.Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex is installed here, before onCreate, so classes held in secondary dex files can
        // be loaded by everything that runs later.
        MultiDex.install(this);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Init the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            // The completion callback is empty, so nothing here waits for the SDK to finish
            // initializing.
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Before loading ads, you can set configurations in the RequestConfiguration
        RequestConfiguration.Builder requestConfigurationBuilder =
                new RequestConfiguration.Builder();

        // Ad requests from devices whose id is in this list are served test ads instead of live
        // ones.
        List<String> testDevices = Arrays.asList(
                "363DAE3BF7A03473A6ED73B8368D2FF4",
                "2C01D36A493D141968B466AE10A5DE4B",
                "9993143959E4FED8031832D979466D9D",
                "1E113FD7F5A9DF6BC9A7D0C1696B486D",
                "388BCB4542703D481E516210CDCA831D",
                "FB443EECC322075196E32417754C5B89",
                "794B5866BA64C26DE5FCC0C193E74843",
                "EFB4517C57177300EA2D82341B7CEA6E",
                "02835DF8CE19FA89527E02DE0B967FD4",
                "B97DFA6D8A8C806D06A0314B1E7D3ABB"
        );

        requestConfigurationBuilder.setTestDeviceIds(testDevices);
        // The configuration is set globally and applies to every ad request made after this call.
        MobileAds.setRequestConfiguration(requestConfigurationBuilder.build());
    }
}
