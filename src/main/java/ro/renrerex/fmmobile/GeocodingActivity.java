package ro.renrerex.fmmobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import ro.renrerex.fmmobile.models.Apierror;
import ro.renrerex.fmmobile.models.Client;
import ro.renrerex.fmmobile.models.ClientiRS;

/**
 * Geocoding - clients list
 */
public class GeocodingActivity extends MenuBaseActivity implements AsyncResponse {

    /**
     * GeoClients async task
     */
    private ClientsAsyncTask _asyncTask = null;
    /**
     * Code passed to processFinish so the result can be told apart from other tasks.
     */
    private final int INDEX_TASK_GET_CLIENTS = 0;

    /**
     * Clients result set
     */
    private ClientiRS _rs = new ClientiRS();
    /**
     * Listview adapter
     */
    private ClientsAdapter _adapter;
    /**
     * Search view
     */
    private SearchView _searchView;
    /**
     * Minimum trimmed query length before a server search is started.
     */
    private final int MIN_CHARS = 3;

    /**
     * Last filter sent to the server. It is reused on resume and when the current query is too
     * short.
     */
    private String _lastSearchFilter;

    /**
     * On create
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // call parent
        super.onCreate(savedInstanceState);
        // set layout
        setContentView(R.layout.activity_geocoding);
        try {
            // search view
            setupSearchView();
            // setup listview
            setupListView();
        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }

    /**
     * On back pressed
     */
    @Override
    public void onBackPressed() {
        // finishAffinity below closes this activity and the ones under it in the task, so
        // MenuActivity becomes the only screen left.
        super.onBackPressed();
        // call back
        onGeocodingBack(findViewById(android.R.id.content));
    }

    /**
     * Activity handler back button
     *
     * @param v
     */
    public void onGeocodingBack(View v) {
        try {
            Intent intent = new Intent(this, MenuActivity.class);
            // "noSplash" is passed so MenuActivity is opened without its splash.
            intent.putExtra("noSplash","1");
            startActivity(intent);
            finishAffinity();
        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Repeats the last server search so the list is reloaded after returning from another
        // screen.
        if (!Utils.isNullOrEmpty(_lastSearchFilter) && _lastSearchFilter.length() >= MIN_CHARS) {
            // run async task and get data from web api for last filter
            runAsyncTaskClients(_lastSearchFilter);
        }
    }

    @Override
    public void onDestroy() {
        // a search still running ends with the screen
        if (_asyncTask != null) {
            _asyncTask._waitDialog.dismiss();
            _asyncTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Activity set search view visibility
     *
     * @param v
     */
    public void onClientsSearch(View v) {
        try {
            if (_searchView.getVisibility() == View.VISIBLE) {
                // hide search view
                _searchView.setIconified(true);
                _searchView.setVisibility(View.INVISIBLE);
            } else {
                // show and focus search view
                _searchView.setVisibility(View.VISIBLE);
                _searchView.setIconified(false);
                // set last search filter
                if (!Utils.isNullOrEmpty(_lastSearchFilter)) {
                    // Passing false restores the text without submitting it, so no new search
                    // starts.
                    _searchView.setQuery(_lastSearchFilter, false);
                }
            }
        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }

    /**
     * Activity handler filter clients from rs
     *
     * @param v
     */
    public void onFilterClients(View v) {

        String searchFilter = _searchView.getQuery().toString().trim();

        // A query that is too short falls back to the last valid filter instead of doing nothing.
        if (!Utils.isNullOrEmpty(searchFilter) && searchFilter.length() >= MIN_CHARS) {
            // run async task and get data from web api
            runAsyncTaskClients(searchFilter);
        } else if (!Utils.isNullOrEmpty(_lastSearchFilter) && _lastSearchFilter.length() >= MIN_CHARS) {
            // run async task and get data from web api for last filter
            runAsyncTaskClients(_lastSearchFilter);
        }
    }

    /**
     * Search view setup
     */
    private void setupSearchView() {

        // get search view from layout
        _searchView = findViewById(R.id.searchViewClients);

        // set listener for close search view
        _searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                _searchView.setVisibility(View.INVISIBLE);
                // Returning false keeps the SearchView's default close handling.
                return false;
            }
        });
        // set query listener
        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.e("onQueryTextSubmit", query);
                // Queries under MIN_CHARS after trimming only filter the list locally and never
                // reach the server.
                if (query.trim().length() >= MIN_CHARS) {
                    // run async task and get data from web api
                    runAsyncTaskClients(query.trim());
                    // set hidden
                    _searchView.setVisibility(View.INVISIBLE);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                Log.e("onQueryTextChange", query);
                // set list view adapter
                setListViewAdapter(query);
                return false;
            }
        });
    }

    /**
     * List view setup
     */
    private void setupListView() {
        // creating new adapter object with the clients list
        _adapter = new ClientsAdapter(GeocodingActivity.this, _rs.elemente);

        SwipeMenuListView listView = findViewById(R.id.listClients);
        // set adapter
        listView.setAdapter(_adapter);
        // TextView placeholder if list is empty:
        listView.setEmptyView(findViewById(R.id.emptyListClients));

        // setup items in swipe menu
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "geocoding" item
                SwipeMenuItem geocodingItem = new SwipeMenuItem(getApplicationContext());
                geocodingItem.setBackground(R.color.colorBgNotifications);
                // Width is given in pixels.
                geocodingItem.setWidth(200);
                geocodingItem.setTitle(Language.getString(GeocodingActivity.this, R.string.Geocoding));
                geocodingItem.setTitleSize(12);
                geocodingItem.setTitleColor(Color.WHITE);
                geocodingItem.setIcon(R.drawable.ic_action_place);
                menu.addMenuItem(geocodingItem);
            }
        };
        // set swipe menu creator
        listView.setMenuCreator(creator);
        // set menu item click
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // selected item from swipe menu
                Client client = _adapter.getItem(position);
                // Index 0 is the only item added by the creator above, the "Geocoding" action.
                switch (index) {
                    case 0:
                        // show stats activity for client
                        onStatsActivity(client);
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });
    }

    /**
     * Load stats activity for selected client
     *
     * @param client
     */
    public void onStatsActivity(Client client) {
        try {
            // hide search view
            if (_searchView.getVisibility() == View.VISIBLE) {
                // hide search view
                _searchView.setIconified(true);
                _searchView.setVisibility(View.INVISIBLE);
            }
            if (client != null) {
                // create intent
                Intent intent = new Intent(this, StatsActivity.class);
                // pass extras
                intent.putExtra("client_update_location", client);
                // start activity
                startActivity(intent);
            }
        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }

    /**
     * Set list view adapter
     *
     * @param filter
     */
    private void setListViewAdapter(String filter) {
        try {
            // do the filter list by string or reset filter
            _rs.setFilter(filter);
            // set adapter items
            _adapter.setListItems(_rs.getResults());
            // apply the changes
            _adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }

    /**
     * Run async task - get clients
     */
    private void runAsyncTaskClients(String lastSearchFilter) {

        // set last filter
        _lastSearchFilter = lastSearchFilter;
        // cancel async task if is running
        if (_asyncTask != null) {
            // A cancelled AsyncTask does not call onPostExecute, so only the newest task delivers
            // a result; its wait dialog is dismissed here.
            _asyncTask._waitDialog.dismiss();
            _asyncTask.cancel(true);
            _asyncTask = null;
        }
        // set new async task
        _asyncTask = new ClientsAsyncTask();
        // set response delegate
        _asyncTask.delegate = this;
        // execute async task
        _asyncTask.execute(_preferences.get_comp_id() + "", _preferences.get_user_id(""), _preferences.get_access_token(""), _myLang, lastSearchFilter);
    }

    /**
     * Class for GeoClients async task
     */
    private class ClientsAsyncTask extends AsyncTask<String, Void, String> {

        // response delegate
        public AsyncResponse delegate = null;
        // wait dialog
        private ProgressDialog _waitDialog = null;
        // error in task
        private boolean _errInTask = false;
        // error message
        private String _errMessage = "";

        /**
         * On pre execute (UI thread)
         */
        @Override
        protected void onPreExecute() {
            // Error state is cleared before each run.
            _errInTask = false;
            _errMessage = "";
            // show wait dialog
            _waitDialog = new ProgressDialog(GeocodingActivity.this);
            _waitDialog.setTitle(Language.getString(GeocodingActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(GeocodingActivity.this, R.string.pleasewaitt));
            // Cancelling only dismisses the dialog. The request keeps running and still delivers
            // its result.
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        /**
         * On perform in background
         *
         * @param params
         * @return
         */
        @Override
        protected String doInBackground(String... params) {
            // http client
            HttpURLConnection client = null;
            // url
            URL url;
            // response body
            String json = "";
            // read --RESULT-- to this
            StringBuilder sb = null;
            // set response code
            int responseCode = 0;
            try {
                // params : 1-companieId, 2-userId, 3-access_token, 4-lang, 5-descriere
                String companieId = params[0];
                String userId = params[1];
                // The token is sent as a Bearer token in the Authorization header.
                String access_token = "Bearer " + params[2];
                String lang = params[3];
                String searchFilter = params[4];

                // create the url
                String webServerUrl = Utils.getURL("clienti/filtru");
                // Only the filter is URL-encoded, so "a b" becomes "a+b". The other values are
                // added as they are.
                webServerUrl += "?companieId=" + companieId + "&userId=" + userId + "&lang=" + lang + "&descriere=" + URLEncoder.encode(searchFilter, "UTF-8");

                Log.e("URL", webServerUrl);
                // create url and open connection for http
                url = new URL(webServerUrl);
                client = (HttpURLConnection) url.openConnection();
                // set get method
                client.setRequestMethod("GET");
                // set headers and method
                client.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // add authorization header
                client.setRequestProperty("Authorization", access_token);
                // make connection and get response code
                client.connect();
                // get response
                responseCode = client.getResponseCode();
                // For status codes of 400 and above getInputStream throws, so those responses end
                // in the IOException branch.
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                sb = new StringBuilder();
                String line = null;
                // read data and write into the StringBuilder sb
                while ((line = in.readLine()) != null) {
                    // Lines are joined without separators, which is fine for a JSON body.
                    sb.append(line);
                }
                // close connection
                in.close();
                // set json response
                json = sb.toString();
            } catch (MalformedURLException mx) {
                _errInTask = true;
                _errMessage = Language.getString(GeocodingActivity.this, R.string.ErrInvalidURL);
                Utils.handleException(mx);
            } catch (IOException iox) {
                _errInTask = true;
                _errMessage = Language.getString(GeocodingActivity.this, R.string.ErrInvalidRequest);
                Utils.handleException(iox);
            } catch (Exception x) {
                _errInTask = true;
                _errMessage = Language.getString(GeocodingActivity.this, R.string.ErrUnexpected);
                Utils.handleException(x);
            } finally {
                if (client != null) {
                    // finally close the client
                    client.disconnect();
                }
            }
            // Any status other than 200, including 0 when no response was read, yields "", which
            // processFinish rejects.
            if (responseCode == 200) {
                return json;
            } else {
                return "";
            }
        }

        /**
         * On finish task execution (UI Thread)
         *
         * @param result
         */
        @Override
        protected void onPostExecute(String result) {
            // A failed dismiss must not stop the result from being delivered.
            try {
                // dismiss dialog
                if (_waitDialog != null && _waitDialog.isShowing()) {
                    _waitDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // check for errors
            if (_errInTask) {
                // show error toast
                Toast.makeText(GeocodingActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
            }
            // send response with result
            delegate.processFinish(result, INDEX_TASK_GET_CLIENTS);
        }
    }

    /**
     * On process finish result
     *
     * @param response
     * @param code
     */
    @Override
    public void processFinish(String response, int code) {

        try {
            // check response
            if (Utils.isNullOrEmpty(response)) {
                // An empty response covers non-200 codes and failed requests.
                throw new Exception("Null or empty response!");
            }
            // set the result after task run
            if (code == INDEX_TASK_GET_CLIENTS) {
                // deserialize clients response
                ClientiRS rs = ClientiRS.deserialize(response);
                if (rs == null) {
                    throw new Exception("Error on deserialize response!");
                }
                // check result
                if (!rs.succes) {
                    String errMsg = Language.getString(this, R.string.ErrUnexpected);
                    if (rs.errors != null && rs.errors.size() > 0) {
                        for (Apierror err : rs.errors) {
                            // Code, text and trace of each error are appended with no separators.
                            errMsg += err.code + err.text + err.trace;
                        }
                    }
                    throw new Exception(errMsg);
                }
                _rs = rs;
                // set adapter items
                _adapter.setListItems(_rs.elemente);
                // apply the changes
                _adapter.notifyDataSetChanged();
            }
        } catch (JsonSyntaxException e) {
            Utils.handleException(e, getApplicationContext());
        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }
}
