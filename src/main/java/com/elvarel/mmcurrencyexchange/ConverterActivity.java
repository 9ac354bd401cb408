/*
 * Converts amounts between kyat and a foreign currency chosen in a spinner, using the rates in
 * HomeFragment.currencyModels, and shows a banner ad and a promoted-app card fetched from a
 * server. onCreate stores a main-thread executor, then setUpView wires the views and listeners,
 * and LoadApp fetches the card data on a worker thread, posting view updates back through that
 * executor. The field textChange is shared by three paths: the text watchers set it, the convert
 * button reads it to pick a direction, and a spinner selection resets it. The inner adapter reads
 * the same rate list that onItemSelected indexes by position.
 */
package com.elvarel.mmcurrencyexchange;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.elvarel.mmcurrencyexchange.app.MyHttp;
import com.elvarel.mmcurrencyexchange.models.CurrencyModel;
import com.elvarel.mmcurrencyexchange.ui.home.HomeFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executor;

public class ConverterActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    Spinner spinner;
    EditText et_myanmar, et_foreign;
    Button bt;
    // Which field was edited last: 1 = kyat field, 2 = foreign field, 0 = none
    int textChange = 0;
    /**
     * Rate entry currently selected; its getCurrencyValue string is the kyat price of one foreign
     * unit, and may contain commas.
     */
    CurrencyModel cModel;

    /**
     * Main-thread executor; LoadApp's request runs on a worker thread, so its response touches
     * views only through this.
     */
    Executor postExecutor;

    CardView adCard;
    ImageView ivIcon;
    TextView tvAppName, tvAppDes,btAppInstall;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_converter);


        // Must be set before LoadApp starts, since the response callback dereferences it.
        postExecutor = ContextCompat.getMainExecutor(this);


        setUpView();
        LoadApp();
    }

    private void setUpView() {
        spinner = findViewById(R.id.spinner);

        et_foreign = findViewById(R.id.et_foreign);
        et_myanmar = findViewById(R.id.et_myanmar);
        bt = findViewById(R.id.bt_convert);

        ivIcon = findViewById(R.id.iv_appIcon);
        tvAppName = findViewById(R.id.tv_appName);
        tvAppDes = findViewById(R.id.tv_appDes);

        btAppInstall = findViewById(R.id.tv_type);

        adCard = findViewById(R.id.card_View);
        // The card stays hidden unless LoadApp's response parses with every key present.
        adCard.setVisibility(View.GONE);

        // Requires the shared rate list to be filled before this activity opens; an empty list
        // throws IndexOutOfBoundsException here.
        cModel = HomeFragment.currencyModels.get(0);


        AdView adView = findViewById(R.id.adview);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);



        // Starts as the pair "1 foreign unit = rate kyat", so with a rate of "2,100" the fields
        // read 2100.0 and 1.
        et_myanmar.setText(removeComma(cModel.getCurrencyValue()) + "");
        et_foreign.setText("1");

        // The listener is set before the adapter so the selection the spinner reports for its
        // initial item reaches onItemSelected.
        spinner.setOnItemSelectedListener(this);
        CustomAdapter customAdapter = new CustomAdapter(getApplicationContext(), HomeFragment.currencyModels);
        spinner.setAdapter(customAdapter);


        // The watchers are attached after the initial setText calls, so textChange stays 0 until
        // the user edits a field.
        et_myanmar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                textChange = 1;
            }
        });
        et_foreign.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                textChange = 2;
            }
        });
        // Converts from whichever field was edited last into the other one; with textChange at 0 a
        // click does nothing.
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (textChange == 1) {
                        convertFromMyanmar(removeComma(cModel.getCurrencyValue()), removeComma(et_myanmar.getText().toString()));
                    } else if (textChange == 2) {
                        convertFromForeign(removeComma(cModel.getCurrencyValue()), removeComma(et_foreign.getText().toString()));
                    }
                } catch (NumberFormatException e) {
                    // An empty or non-numeric field converts nothing.
                }

            }
        });

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The position indexes the same list the adapter shows, because the adapter's getItem and
        // getItemId carry no data.
        cModel = HomeFragment.currencyModels.get(i);
        et_myanmar.setText(removeComma(cModel.getCurrencyValue()) + "");
        et_foreign.setText("1");
        // The two setText calls above fire the watchers and leave textChange at 2, so it is reset
        // here to make the fresh default pair not count as an edit.
        textChange = 0;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


    private void LoadApp()
    {
        // The request and its runTask call are built and run on a new thread, because Android
        // forbids network calls on the main thread.
        new Thread(() -> new MyHttp(MyHttp.RequesMethod.GET, new MyHttp.Response() {
            @Override
            public void onResponse(final String response) {

                postExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // getString throws if any of these keys is missing, which skips
                            // everything below, so the card is shown only after all six values are
                            // read.
                            JSONObject jsonObject  = new JSONObject(response);


                            final String id = jsonObject.getString("id");
                            final String appName = jsonObject.getString("name");
                            final String appDes = jsonObject.getString("description");
                            final String url= jsonObject.getString("url");
                            final String imgUrl = jsonObject.getString("icon");


                            final String appType =jsonObject.getString("type");
                            adCard.setVisibility(View.VISIBLE);

                            btAppInstall.setText(appType);
                            tvAppName.setText(appName);
                            tvAppDes.setText(appDes);

                            // Loads the icon scaled to fit the image view, falling back to the
                            // launcher drawable if the download fails.
                            Picasso.get().load(imgUrl).centerInside().fit().error(R.drawable.ic_launcher_foreground).into(ivIcon, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });

                            // A tap opens the app's url in whatever handles ACTION_VIEW, then
                            // reports the click with the app id.
                            adCard.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                                    startActivity(in);

                                    myAdClick(id);
                                }
                            });




                        } catch (Exception e) {

                            Log.e("Add json: ", e.toString());
                        }
                    }
                });
            }

            @Override
            public void onError(final String msg) {

                Log.e("Add err: ", msg);
            }
        }).url("https://www.exchange-host.example/api-v2/api/english/appads/0").runTask()).start();

    }
    /**
     * Reports a card click by POSTing the id as a form field on its own thread; the reply is only
     * logged, so the UI never waits on it.
     */
    public static void myAdClick(final String id)
    {
        new Thread(() -> new MyHttp(MyHttp.RequesMethod.POST, new MyHttp.Response() {
            @Override
            public void onResponse(final String response) {


                Log.e("Record Click:",response);
            }

            @Override
            public void onError(final String msg) {

                Log.e("RecordClick Err:",msg);
            }
        }).url("https://www.exchange-host.example/api-v2/api/english/appads/click").field("id",id).runTask()).start();

    }


    /**
     * input1 is the kyat rate and input2 the kyat amount; a rate of 2100 and 4200 kyat gives
     * 1/2100*4200 = 2, written as "2" in the foreign field.
     */
    private void convertFromMyanmar(float input1, float input2) {
        NumberFormat df = NumberFormat.getInstance(Locale.US);
        // At most two decimals, with US grouping commas, which removeComma strips again before the
        // next conversion.
        df.setMaximumFractionDigits(2);
        float ans = 1 / input1 * input2;
        et_foreign.setText(df.format(ans));
    }

    /**
     * input1 is the kyat rate and input2 the foreign amount; a rate of 2100 and 1.5 units gives
     * 3150, written as "3,150" in the kyat field.
     */
    private void convertFromForeign(float input1, float input2) {
        NumberFormat df = NumberFormat.getInstance(Locale.US);
        df.setMaximumFractionDigits(2);
        float ans = input1 * input2;
        et_myanmar.setText(df.format(ans));
    }

    /**
     * Strips the commas that NumberFormat and the rate strings contain so parseFloat accepts
     * them. A null value throws NullPointerException.
     */
    private float removeComma(String value) {

        // For example "3,150" becomes 3150.0; text that is still not a number after stripping
        // throws NumberFormatException, which the button handler catches.
        return Float.parseFloat(value.replace(",", ""));

    }

    /**
     * Spinner rows pairing each currency's flag image, fetched by its nation code, with its
     * currency name, read from the same list the activity indexes.
     */
    public class CustomAdapter extends BaseAdapter {
        Context context;
        ArrayList<CurrencyModel> data;
        LayoutInflater inflter;

        public CustomAdapter(Context applicationContext, ArrayList<CurrencyModel> data) {
            this.context = applicationContext;
            this.data = data;
            inflter = (LayoutInflater.from(applicationContext));
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A new row is inflated on every call, ignoring convertView, so each row is built from
            // scratch.
            View view = inflter.inflate(R.layout.item_currency_spinner, null);
            ImageView iv_spinner = view.findViewById(R.id.iv_spinner);
            TextView tv_spinner = view.findViewById(R.id.tv_spinner);

            // The flag URL is built from the nation code; a failed load shows the launcher
            // drawable instead.
            Picasso.get().load("https://exchange-host.example/currency-ex/flags/" + data.get(i).getNationCode() + ".png").centerInside().fit().error(R.drawable.ic_launcher_foreground).into(iv_spinner, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {

                }
            });
            tv_spinner.setText(data.get(i).getCurrency());


            return view;
        }
    }
}
