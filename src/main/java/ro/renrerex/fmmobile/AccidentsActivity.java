/*
 * Shows the accident list for the current vehicle and lets the user refresh it, add a new
 * accident, or edit and delete one through a swipe menu on each row. onCreate builds the list,
 * then starts a GET task; each task's onPostExecute passes the response body and its task index to
 * processFinish on the UI thread. processFinish deserializes the body into _rs and pushes the
 * results into the adapter. A delete asks for confirmation, runs a DELETE task and, on success,
 * reloads the list. Starting a task of either kind first cancels the previous task of that kind,
 * so at most one of each kind is pending.
 */
package ro.renrerex.fmmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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

import ro.renrerex.fmmobile.models.Accident;
import ro.renrerex.fmmobile.models.AccidenteRS;
import ro.renrerex.fmmobile.models.SearchRS;

/**
 * Form Accidents
 */
public class AccidentsActivity extends MenuBaseActivity implements AsyncResponse {

    // Constants
    private final int INDEX_TASK_GET_ACCIDENTS                  = 0;
    /**
     * Task indexes passed back to processFinish so one callback can tell a list response from a
     * delete response.
     */
    private final int INDEX_TASK_DEL_ACCIDENT                   = 1;
    /**
     * Intent extra key under which onEdit attaches the selected Accident.
     */
    public static final String EXTRA_ACCIDENT = "accident";

    // Variables
    private AccidentsAdapter _adapter;
    /**
     * Current list and delete tasks; each is replaced on every run after the old one is cancelled.
     */
    private AccidentsAsyncTask _asyncTask = null;
    private AccidentDelAsyncTask _asyncTaskDel = null;
    /**
     * Holds the last deserialized list response. The results of this initial empty instance seed
     * the adapter until the first load replaces them.
     */
    private AccidenteRS _rs = new AccidenteRS();

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accidents);

        try {

            // The list must be set up before the first load starts, because processFinish writes
            // into _adapter when the response arrives.
            setupListView();
            runAsyncTask();

        } catch (Exception ex) {

            // Any failure during setup or the first launch goes to Utils.handleException instead
            // of crashing the activity.
            Utils.handleException(ex, getApplicationContext());

        }

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // super.onBackPressed runs first, then onBack opens the menu and closes every activity in
        // the task.
        onBack(findViewById(android.R.id.content));

    }


    /**
     * Back button was pressed, go back to menu
     *
     * @param view
     */
    public void onBack(View view) {

        try {

            Intent i = new Intent(AccidentsActivity.this, MenuActivity.class);
            // MenuActivity receives the extra "noSplash" as the string "1".
            i.putExtra("noSplash", "1");
            startActivity(i);
            // Called after startActivity, so the new MenuActivity is already requested when this
            // activity and all below it in the task are finished.
            finishAffinity(); //close all activities

        } catch (Exception ex) {

            Utils.handleException(ex, getApplicationContext());

        }

    }

    /*
     *********************************************************************************************
     * UTILS
     *********************************************************************************************
     */


    /**
     * Setup list view with swipe triggers
     */
    private void setupListView() {

        // Rows come from the adapter's own list reference. processFinish later swaps that
        // reference with setListItems.
        _adapter = new AccidentsAdapter(this, _preferences, _rs.results);
        SwipeMenuListView list = findViewById(R.id.listAccidents);
        list.setAdapter(_adapter);

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {

                int viewType = menu.getViewType();
                // getItemViewType in AccidentsAdapter always returns NORMAL_MENU, so every row
                // gets both items. A row of any other type would get an empty menu.
                if (viewType == AccidentsAdapter.NORMAL_MENU) {

                    SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
                    openItem.setBackground(R.color.colorBgNotifications);
                    openItem.setWidth(200);
                    openItem.setTitle(Language.getString(AccidentsActivity.this, R.string.edit));
                    openItem.setTitleSize(12);
                    openItem.setTitleColor(Color.WHITE);
                    openItem.setIcon(R.drawable.ic_action_edit);
                    // The order of addMenuItem calls sets the click indexes: edit is added first
                    // (index 0), delete second (index 1).
                    menu.addMenuItem(openItem);

                    SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                    deleteItem.setBackground(R.color.colorBgNotifications);
                    deleteItem.setWidth(200);
                    deleteItem.setTitle(Language.getString(AccidentsActivity.this, R.string.delete));
                    deleteItem.setTitleSize(12);
                    deleteItem.setTitleColor(Color.WHITE);
                    deleteItem.setIcon(R.drawable.ic_action_remove);
                    menu.addMenuItem(deleteItem);

                }

            }

        };

        list.setMenuCreator(creator);
        list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                final Accident item = _adapter.getItem(position);

                // The index matches the order in which the items were added in the creator above.
                // Any other index is ignored.
                switch (index) {

                    case 0:
                        onEdit(item);
                        break;

                    case 1:
                        onDelete(item);
                        break;

                }

                // The return value goes back to the swipe list library.
                return false;

            }
        });


    }

    /**
     * Refresh accidents button was pressed
     *
     * @param view
     */
    public void onAccidentsRefresh(View view) {

        // Refresh obeys the same hasNumber() gate as the initial load.
        runAsyncTask();

    }

    /**
     * Add new accidents button was pressed
     *
     * @param view
     */
    public void onAccidentsAdd(View view) {

        // Adding requires a stored driver id above zero. For zero or a negative id, only a toast
        // is shown.
        if (_preferences.get_driver_id() > 0) {

            Intent i = new Intent(AccidentsActivity.this, AccidentActivity.class);
            startActivity(i);

        } else {

            String msg = Language.getString(this, R.string.accident_no_driver_msg);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Edit selected accident
     *
     * @param item
     */
    private void onEdit(final Accident item) {

        try {

            Intent i = new Intent(AccidentsActivity.this, AccidentActivity.class);
            // Edit opens the same AccidentActivity as add, but passes the selected accident under
            // EXTRA_ACCIDENT.
            i.putExtra(EXTRA_ACCIDENT, item);
            startActivity(i);

        } catch (Exception ex) {

            Utils.handleException(ex, getApplicationContext());

        }

    }

    /**
     * Delete selected accident
     *
     * @param item
     */
    private void onDelete(final Accident item) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(Language.getString(this, R.string.confirm));
        alertDialog.setMessage(Language.getString(this, R.string.confirmDelete));
        alertDialog.setPositiveButton(Language.getString(this, R.string.Yes),
                (new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Only the accident id is sent. The list refreshes after the server
                        // confirms the delete in processFinish.
                        runAsyncTaskDelete(item.id);
                        dialog.dismiss();

                    }
                }));
        alertDialog.setNegativeButton(Language.getString(this, R.string.No),
                (new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                }));
        AlertDialog d = alertDialog.create();
        d.show();

    }


    /**
     * Run async task for getting accidents list
     */
    private void runAsyncTask() {

        // When hasNumber() is false, nothing is requested and the list keeps its current rows.
        if (hasNumber()) {

            if (_asyncTask != null) {

                // A task cancelled through AsyncTask.cancel does not run onPostExecute, so a
                // superseded load never reaches processFinish.
                _asyncTask.cancel(true);
                _asyncTask = null;

            }

            _asyncTask = new AccidentsAsyncTask();
            _asyncTask.delegate = this;
            // Parameters are positional. doInBackground reads company id, user id, access token,
            // language and vehicle id from params[0] through params[4] in this order.
            _asyncTask.execute(
                    _preferences.get_comp_id() + "",
                    _preferences.get_user_id(""),
                    _preferences.get_access_token(""),
                    _myLang,
                    _preferences.get_auto_id() + ""
            );

        }

    }

    /**
     * Run async task for deleting accident
     *
     * @param id
     */
    private void runAsyncTaskDelete(int id) {

        if (_asyncTaskDel != null) {

            _asyncTaskDel.cancel(true);
            _asyncTaskDel = null;

        }

        _asyncTaskDel = new AccidentDelAsyncTask();
        _asyncTaskDel.delegate = this;
        // The same five-slot layout as the list task is kept. The delete task ignores params[3]
        // (language) and reads the id from params[4].
        _asyncTaskDel.execute(
                _preferences.get_comp_id() + "",
                _preferences.get_user_id(""),
                _preferences.get_access_token(""),
                _myLang,
                id + ""
        );

    }



    /*
     *********************************************************************************************
     * ASYNC TASKS RESPONSES
     *********************************************************************************************
     */


    @Override
    public void processFinish(String strResponse, int inTaskIndex) {

        try {

            // Each task hands over "" after an error or a non-200 status, so those cases end here
            // and go to Utils.handleException below.
            if (Utils.isNullOrEmpty(strResponse)) {

                throw new Exception("Null or empty response!");

            }

            /*
             *************************************************************************************
             * Response for accidents async task
             *************************************************************************************
             */
            if (inTaskIndex == INDEX_TASK_GET_ACCIDENTS) {

                // _rs is replaced on each load. A null result means deserialization failed.
                _rs = AccidenteRS.deserialize(strResponse);
                if (_rs != null) {

                    if (_rs.succes) {

                        //set list of items
                        _adapter.setListItems(_rs.results);
                        // setListItems only swaps the reference, so this notification is what
                        // redraws the list.
                        _adapter.notifyDataSetChanged();

                    } else {

                        // The message is the localized unexpected-error text followed by the
                        // server's errors and warnings.
                        String err = Language.getString(this, R.string.ErrUnexpected) + _rs.getErrors() + _rs.getWarnings();
                        throw new Exception(err);

                    }

                } else {

                    throw new Exception("Error on deserialize response!");

                }

            }

            /*
             *************************************************************************************
             * Response for delete accident async task
             *************************************************************************************
             */
            if (inTaskIndex == INDEX_TASK_DEL_ACCIDENT) {

                SearchRS response = SearchRS.deserialize(strResponse);
                if (response != null) {

                    // On success the list is reloaded with runAsyncTask, subject to its
                    // hasNumber() gate, so the deleted row disappears.
                    if (response.succes) {

                        Log.e("results", response.results.size() + "");

                        //refresh list
                        runAsyncTask();

                    } else {

                        String err = Language.getString(this, R.string.ErrUnexpected) + response.getErrors() + response.getWarnings();
                        throw new Exception(err);

                    }

                } else {

                    throw new Exception("Error on deserialize response!");

                }

            }

        } catch (JsonSyntaxException jex) {

            // Malformed JSON from either deserialize call lands here and is handled the same way
            // as other exceptions.
            Utils.handleException(jex, getApplicationContext());

        } catch (Exception ex) {

            Utils.handleException(ex, getApplicationContext());

        }

    }


    /*
     *********************************************************************************************
     * ASYNC TASKS FOR FINDING ACCIDENTS, GET REQUEST,
     * RETURNS JSON DOCUMENT AS A LIST OF ACCIDENTS.
     *********************************************************************************************
     */


    private class AccidentsAsyncTask extends AsyncTask<String, Void, String> {


        //this for notify to parent
        public AsyncResponse delegate = null;

        /**
         * These are set on the background thread and read in onPostExecute to decide whether to
         * show a toast.
         */
        private boolean _errInTask = false;
        private String _errMessage = "";
        private ProgressDialog _waitDialog = null;

        @Override
        protected void onPreExecute() {

            // Reset before each run so an earlier error message is not shown again.
            _errInTask = false;
            _errMessage = "";

            //wait dialog
            _waitDialog = new ProgressDialog(AccidentsActivity.this);
            _waitDialog.setTitle(Language.getString(AccidentsActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(AccidentsActivity.this, R.string.pleasewaitt));
            // The dialog can be dismissed by the user, but no cancel listener is attached, so the
            // request keeps running.
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection urlConnection = null;
            int httpResponse = 0;
            String strReturn = "";

            try {

                String compId = params[0];
                String userId = params[1];
                // The stored access token is sent as a Bearer token in the Authorization header.
                String token = "Bearer " + params[2];
                String language = params[3];
                String vehiId = params[4];

                // With company 7, user "u1", language "ro" and vehicle 12, the query becomes
                // ?companieId=7&userId=u1&lang=ro&vehiculId=12 appended to the base from
                // Utils.getURL.
                String urlPath = Utils.getURL("accidente");
                urlPath += "?companieId=" + compId;
                urlPath += "&userId=" + userId;
                urlPath += "&lang=" + language;
                urlPath += "&vehiculId=" + vehiId;

                Log.e("URL", urlPath);

                //connect
                URL url = new URL(urlPath);
                // The request is sent on connect() below, after the method and headers are set.
                urlConnection = (HttpURLConnection) url.openConnection();
                //optional default is GET
                urlConnection.setRequestMethod("GET");
                //add request header
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Authorization", token);

                urlConnection.connect();

                //get response
                httpResponse = urlConnection.getResponseCode();

                //get message from response if it is success
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // readLine drops line terminators, so a multi-line body is concatenated into one
                // string. JSON parsing is unaffected.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                strReturn = stringBuilder.toString();

                // For status 400 and above, getInputStream throws an IOException before this
                // point. Only other non-200 codes reach the empty return here.
                if (httpResponse == HttpURLConnection.HTTP_OK) {

                    return strReturn;

                } else {

                    return "";

                }

            } catch (MalformedURLException exMal) {

                // The flag and the localized message are shown as a toast on the UI thread. The
                // exception is also passed to Utils.handleException.
                _errInTask = true;
                _errMessage = Language.getString(AccidentsActivity.this, R.string.ErrInvalidURL);
                Utils.handleException(exMal);

            } catch (IOException exIO) {

                _errInTask = true;
                _errMessage = Language.getString(AccidentsActivity.this, R.string.ErrInvalidRequest);
                Utils.handleException(exIO);

            } catch (Exception ex) {

                _errInTask = true;
                _errMessage = Language.getString(AccidentsActivity.this, R.string.ErrUnexpected);
                Utils.handleException(ex);

            } finally {

                // Runs on success and on failure, releasing the connection either way.
                if (urlConnection != null) urlConnection.disconnect();

            }

            // Reached only after one of the catch blocks, so the caller receives "".
            return "";

        }

        @Override
        protected void onPostExecute(String s) {


            try {

                // The dialog is dismissed only if it is still showing. Any exception during
                // dismissal is printed and does not stop the toast or the callback.
                if (_waitDialog != null) {

                    if (_waitDialog.isShowing()) {

                        _waitDialog.dismiss();

                    }

                }

            } catch (Exception ex) {

                ex.printStackTrace();

            }

            // On error the toast appears, and processFinish still receives "" and reports its own
            // empty-response error.
            if (_errInTask) {

                Toast.makeText(AccidentsActivity.this, _errMessage, Toast.LENGTH_SHORT).show();

            }

            //call interface
            delegate.processFinish(s, INDEX_TASK_GET_ACCIDENTS);

        }

    }




    /*
     *********************************************************************************************
     * ASYNC TASKS FOR DELETING ACCIDENTS, DELETE REQUEST,
     * RETURNS JSON DOCUMENT AS A DELETE RESULT OPERATION.
     *********************************************************************************************
     */


    private class AccidentDelAsyncTask extends AsyncTask<String, Void, String> {


        //this for notify to parent
        public AsyncResponse delegate = null;

        private boolean _errInTask = false;
        private String _errMessage = "";
        private ProgressDialog _waitDialog = null;

        @Override
        protected void onPreExecute() {

            _errInTask = false;
            _errMessage = "";

            //wait dialog
            _waitDialog = new ProgressDialog(AccidentsActivity.this);
            _waitDialog.setTitle(Language.getString(AccidentsActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(AccidentsActivity.this, R.string.pleasewaitt));
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection urlConnection = null;
            int httpResponse = 0;
            String strReturn = "";

            try {

                String compId = params[0];
                String userId = params[1];
                String token = "Bearer " + params[2];
                // The id comes from params[4]. params[3] is not read by this task.
                String id = params[4];

                String urlPath = Utils.getURL("accidente");
                // For id 5, user "u1" and company 7, the URL becomes the base plus
                // /deleteById?id=5&userId=u1&companieId=7.
                urlPath += "/deleteById?id=" + id;
                urlPath += "&userId=" + userId;
                urlPath += "&companieId=" + compId;

                Log.e("URL", urlPath);

                //connect
                URL url = new URL(urlPath);
                urlConnection = (HttpURLConnection) url.openConnection();
                // The HTTP DELETE method carries the same Bearer header as the list request.
                urlConnection.setRequestMethod("DELETE");
                //add request header
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Authorization", token);

                urlConnection.setDoOutput(true);
                urlConnection.connect();

                //get response
                httpResponse = urlConnection.getResponseCode();

                //get message from response if it is success
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                strReturn = stringBuilder.toString();

                // As in the list task, only status 200 returns the body. Status 400 and above
                // throws from getInputStream into the IOException branch.
                if (httpResponse == HttpURLConnection.HTTP_OK) {

                    return strReturn;

                } else {

                    return "";

                }

            } catch (MalformedURLException exMal) {

                _errInTask = true;
                _errMessage = Language.getString(AccidentsActivity.this, R.string.ErrInvalidURL);
                Utils.handleException(exMal);

            } catch (IOException exIO) {

                _errInTask = true;
                _errMessage = Language.getString(AccidentsActivity.this, R.string.ErrInvalidRequest);
                Utils.handleException(exIO);

            } catch (Exception ex) {

                _errInTask = true;
                _errMessage = Language.getString(AccidentsActivity.this, R.string.ErrUnexpected);
                Utils.handleException(ex);

            } finally {

                if (urlConnection != null) urlConnection.disconnect();

            }

            // Reached only after a caught exception, so processFinish gets "".
            return "";

        }

        @Override
        protected void onPostExecute(String s) {

            try {

                if (_waitDialog != null) {

                    if (_waitDialog.isShowing()) {

                        _waitDialog.dismiss();

                    }

                }

            } catch (Exception ex) {

                ex.printStackTrace();

            }

            // After any toast, processFinish is called with INDEX_TASK_DEL_ACCIDENT whether or not
            // the request failed.
            if (_errInTask) {

                Toast.makeText(AccidentsActivity.this, _errMessage, Toast.LENGTH_SHORT).show();

            }

            //call interface
            delegate.processFinish(s, INDEX_TASK_DEL_ACCIDENT);

        }

    }

}
