/*
 * Asks the service whether an evolution inspection state exists for a baby, records the answer in
 * the baby's _evolution_badge flag, then relays the response to the caller.
 */
package com.velvivex.itofoolibrary.data;

import android.util.Pair;

import com.velvivex.itofoolibrary.network.Network;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class Evolution {
    public static void queryEvolutionState(final BabyInformation babyInformation, final Network.OnJsonResult callback) {
        String url = Network.getInstance().getDomainSSLService() + "/app/evolution/inspection/stateexist/";
        ArrayList<Pair<String,String>> params = new ArrayList<>();
        params.add(new Pair<>("baby", String.valueOf(babyInformation._babyid)));
        Network.getInstance().jsonMethodGet(url, params
                , new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long methodId, String result, int rawCode) {
                // Success sets the flag and 404 clears it. Other codes leave it unchanged, and the
                // callback still runs afterwards.
                if (rawCode == 0) {
                    babyInformation._evolution_badge = true;
                } else if (rawCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    babyInformation._evolution_badge = false;
                }

                if (callback != null)
                    callback.onJsonResult(methodId, result, rawCode);
            }
        });
    }
}
