/*
 * Fetches the rate list on a new thread and hands the raw reply to the main thread. There it is
 * parsed, stored in the shared static list, and used to enable the converter button. A failed
 * request or a bad entry only logs, and leaves the list and the button as they were.
 */
package com.elvarel.mmcurrencyexchange.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elvarel.mmcurrencyexchange.ConverterActivity;
import com.elvarel.mmcurrencyexchange.R;
import com.elvarel.mmcurrencyexchange.app.MyHttp;
import com.elvarel.mmcurrencyexchange.models.CurrencyModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * Loads the rates into currencyModels, which ConverterActivity reads, and enables the button that
 * opens the converter once the list holds a rate.
 */
public class HomeFragment extends Fragment {
    /**
     * Static so that ConverterActivity and the tests can read or reset it without holding this
     * fragment; it outlives any one fragment instance.
     */
    public static ArrayList<CurrencyModel> currencyModels = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        Button btConverter = root.findViewById(R.id.bt_converter);
        btConverter.setOnClickListener(view -> startActivity(new Intent(getActivity(), ConverterActivity.class)));
        // Taken here because the reply arrives on the worker thread, and views must be touched
        // from the main thread.
        Executor postExecutor = ContextCompat.getMainExecutor(getActivity());
        // runTask blocks on the network, so it runs on a fresh thread rather than during view
        // creation.
        new Thread(() -> new MyHttp(MyHttp.RequesMethod.GET, new MyHttp.Response() {
            @Override
            public void onResponse(final String response) {
                postExecutor.execute(() -> {
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        // Entries are built into a local list first, so a missing key throws
                        // before currencyModels changes.
                        ArrayList<CurrencyModel> models = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            models.add(new CurrencyModel(jsonObject.getString("currency"),
                                    jsonObject.getString("value"), jsonObject.getString("nationCode")));
                        }
                        currencyModels = models;
                        // An empty JSON array disables the button, because the converter needs at
                        // least one rate.
                        btConverter.setEnabled(!models.isEmpty());
                    } catch (Exception e) {
                        Log.e("Currency json: ", e.toString());
                    }
                });
            }

            @Override
            public void onError(final String msg) {
                // Only logs; the button keeps its current enabled state.
                Log.e("Currency err: ", msg);
            }
        }).url("https://www.exchange-host.example/api-v2/api/english/currency").runTask()).start();
        return root;
    }
}
