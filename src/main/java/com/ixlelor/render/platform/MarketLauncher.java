/*
 * Implements Navigator by opening market URIs through one helper that fires an ACTION_VIEW intent:
 * a publisher search, a package's details page, or any URL given.
 */
package com.ixlelor.render.platform;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ixlelor.ui.Navigator;

public class MarketLauncher implements Navigator {

    private Activity activity;
    private String publisher;

    public MarketLauncher(Activity activity, String publisher) {
        this.activity = activity;
        this.publisher = publisher;
    }

    private void openMarketUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no app able to handle the URI, the ActivityNotFoundException is swallowed and the
        // call does nothing.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    @Override
    public void showMoreGames() {
        openMarketUrl("market://search?q=pub:" + publisher);
    }

    @Override
    public void navigateTo(String url) {
        openMarketUrl(url);
    }

    @Override
    public void openStore(String packageName) {
        openMarketUrl("market://details?id=" + packageName);
    }

}
