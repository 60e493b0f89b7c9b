/*
 * Builds the game screen in code: a vertical layout with an AdView banner above a status TextView.
 * It then sends a store product request, shows the login and purchase intents, and runs the
 * MobageAlliance steps. Every result goes through show, which appends a line to the status view on
 * the UI thread, so callbacks from any thread can report. mAdView and mStatus are package-visible,
 * and ExampleRun reads them; onDestroy releases the banner and the store service.
 */
package com.example.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.alliance.MobageAlliance;
import com.sydelix.alliance.MobageAllianceLoginListener;

import net.renvifen.hamiapps.sdk.AdView;
import net.renvifen.hamiapps.sdk.SDKService;
import net.renvifen.hamiapps.sdk.StoreService;
import net.renvifen.hamiapps.sdk.UserService;
import net.renvifen.hamiapps.sdk.ad.AdsManager;
import net.renvifen.hamiapps.sdk.exception.AMNeedUpdateException;
import net.renvifen.hamiapps.sdk.exception.AMNotFoundException;
import net.renvifen.hamiapps.sdk.store.Product;
import net.renvifen.hamiapps.sdk.store.ProductRequest;
import net.renvifen.hamiapps.sdk.store.ProductRequestCallback;

/** The game screen: an ad banner, the store's products, the login and purchase intents. */
public class GameActivity extends Activity {
    AdView mAdView;
    TextView mStatus;
    private StoreService mStoreService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdsManager.setPublisherId("example-game");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mAdView = new AdView(this);
        layout.addView(mAdView);
        mStatus = new TextView(this);
        layout.addView(mStatus);
        setContentView(layout);

        mStoreService = new StoreService(this);
        // Asks for three identifiers. onResult gets the known products, with the rest in invalid,
        // and either callback reports through show.
        mStoreService.sendProductRequest(new ProductRequest("catalogue", new String[] { "coins_100", "gem_pack", "sword" }),
                new ProductRequestCallback() {
                    public void onResult(String requestId, Product[] products, String[] invalid, boolean moreFlag) {
                        StringBuilder line = new StringBuilder("store: " + requestId + " offers");
                        for (Product product : products) {
                            line.append(" ").append(product.getIdentifier()).append(" (").append(product.getTitle())
                                    .append(", ").append(product.getPrice()).append(")");
                        }
                        // When invalid is empty, String.join gives empty text, so the line then
                        // ends with "unknown: ".
                        show(line.append("; unknown: ").append(String.join(", ", invalid)).toString());
                    }

                    public void onError(String requestId, int errorCode) {
                        show("store: " + requestId + " failed with error " + errorCode);
                    }
                });
        // Both intent getters can throw. If the login getter throws, the purchase line is never
        // shown. A missing App Manager is reported on screen, while one that needs an update opens
        // the SDK's update intent instead.
        try {
            show("login intent: " + UserService.getLoginIntent(this).toUri(0));
            show("purchase intent: " + StoreService.getPurchaseIntent(this, "coins_100", 1).toUri(0));
        } catch (AMNotFoundException e) {
            show("the App Manager is missing");
        } catch (AMNeedUpdateException e) {
            startActivity(SDKService.getUpdateAMIntent(this));
        }

        MobageAlliance.getInstance().doTaskBeforeLogin(this, new MobageAllianceLoginListener() {
            public void finishLogin(boolean result) {
                show("alliance task before login finished: " + result);
            }
        });
        // The intent URI carries a VIEW action and a campaign extra; ExampleRun reads the activity
        // this starts for result.
        MobageAlliance.getInstance().execute(this, "intent:#Intent;action=android.intent.action.VIEW;S.campaign=winter;end",
                "ExampleGame/1.0", ".example.com");
    }

    private void show(final String line) {
        // runOnUiThread runs the line at once when called on the UI thread and otherwise posts it,
        // so lines from one thread keep their order.
        runOnUiThread(new Runnable() {
            public void run() {
                mStatus.append(line + "\n");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the two services that onCreate made, before the superclass finishes tearing the
        // activity down.
        mAdView.destroy();
        mStoreService.destroy();
        super.onDestroy();
    }
}
