/*
 * Loads a list of compliance items for one day and the current vehicle, lets the user change their
 * statuses, and posts the changed items back to a server. onCreate binds an adapter to the list
 * and, when hasNumber() returns true, starts two background downloads: the status nomenclator and
 * the day's items. Each background task passes its response text and a fixed call index to
 * processFinish, which either fills the items, fills the statuses, or reloads the items after a
 * successful save. A save starts in onSaveCompliance, goes through a confirmation dialog, and then
 * saveCompliance builds the request from the rows marked as changed.
 */
package ro.renrerex.fmmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ro.renrerex.fmmobile.models.Conformitate;
import ro.renrerex.fmmobile.models.ConformitatiRS;
import ro.renrerex.fmmobile.models.NomenclatoareRS;
import ro.renrerex.fmmobile.models.PostRQ;

/**
 * The activity is its own AsyncResponse, so all three tasks report into one processFinish, which
 * also replaces the shared response fields.
 */
public class ComplianceActivity extends MenuBaseActivity implements AsyncResponse {
	private static final String TAG = "ComplianceActivity";

    /**
     * Each of these three fields holds at most one task of its kind; the matching run method
     * cancels and replaces it before starting another.
     */
    private CompliancesAsyncTask _asyncTaskGet = null;
    private CompliancesUpdAsyncTask _asyncTaskUpd = null;
    private AsyncTaskGetNomenclator _asyncTaskGetSTATUSURICONFORMITATI = null;

    private ComplianceArrayAdapter _adapter;
	/**
	 * Starts as an empty response so the adapter can be built in onCreate before any data arrives;
	 * processFinish replaces it on each load.
	 */
	private ConformitatiRS _rs = new ConformitatiRS();
	private NomenclatoareRS _rsSTATUSURICONFORMITATI = new NomenclatoareRS();

	/**
	 * Call indexes that processFinish uses to tell responses apart; each task type reports a fixed
	 * one, and the nomenclator task receives its index through its constructor.
	 */
	private static final int CALL_INDEX_GET_CONFORMITATI = 0;
	private static final int CALL_INDEX_UPD_CONFORMITATI = 1;
	private static final int CALL_INDEX_GET_STATUSURICONFORMITATI = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compliance);

		try {
			ListView listCompliance = findViewById(R.id.listCompliance);
			// The adapter is built once from the initial empty lists; later data reaches it
			// through setListItems and setListStatuses.
			this._adapter = new ComplianceArrayAdapter(ComplianceActivity.this,
					this._rs.results, this._rsSTATUSURICONFORMITATI.results);
			listCompliance.setAdapter(this._adapter);

			// _dateCrt is set once here from Utils.getDay on the current time; it is both the date
			// sent with each load and the date stamped on every saved item.
			this._dateCrt = Utils.getDay(new Date());
			Button btnSaveCompliance = findViewById(R.id.btnSaveCompliance);
            // The label format follows the language preference: "ro" gives day.month.year with
            // dots, and any other language gives month/day/year with slashes.
            String strDate = Utils.dateToString(this._dateCrt, this._preferences.get_language().equals("ro") ? "dd.MM.yyyy" : "MM/dd/yyyy");
            // The localized SaveCompliance string is a format pattern; the formatted date fills
            // its placeholder.
            btnSaveCompliance.setText(String.format(Language.getString(ComplianceActivity.this, R.string.SaveCompliance), strDate));

			// Each response has its own branch in processFinish, so neither download depends on
			// the other finishing first.
			if(hasNumber()) {
				runAsyncTaskGetSTATUSURICONFORMITATI();
				runAsyncTask();
			}
        }
        catch(Exception ex){
            Utils.handleException(ex, getApplicationContext());
        }
	}

    @Override
    public void onBackPressed(){
        // After the default back handling, the menu is started explicitly and finishAffinity
        // closes this task's activities.
        super.onBackPressed();
        onBack(findViewById(android.R.id.content));
    }

    public void onBack(View view) {
        try {
            Intent intent = new Intent(this, MenuActivity.class);
            intent.putExtra("noSplash", "1");
            startActivity(intent);
            finishAffinity();
        }
        catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    public void onComplianceRefresh(View view) {
		// Refresh checks only that the stored vehicle number is non-empty, which is not the same
		// check as hasNumber() in onCreate.
		if(!Utils.isNullOrEmpty(this._preferences.get_auto_number(""))) {
			runAsyncTask();
		}
	}

	public void onSaveCompliance(View view) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ComplianceActivity.this);
		// The confirm dialog is built only when hasStatusModificat returns true; otherwise a
		// warning with one OK button appears and nothing is sent.
		if(_adapter.hasStatusModificat()) {
			builder.setTitle(Language.getString(ComplianceActivity.this, R.string.confirm));
			builder.setMessage(Language.getString(ComplianceActivity.this, R.string.areYouSure));
			builder.setPositiveButton(Language.getString(ComplianceActivity.this, R.string.Yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// saveCompliance only starts the upload task, so the dialog is dismissed right
					// after without waiting for the server.
					saveCompliance();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(Language.getString(ComplianceActivity.this, R.string.No), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		}
		else {
			builder.setTitle(Language.getString(ComplianceActivity.this, R.string.warning));
			builder.setMessage(Language.getString(ComplianceActivity.this, R.string.nothingToSave));
			builder.setNeutralButton(Language.getString(ComplianceActivity.this, R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					}
			});
		}
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void saveCompliance() {
		// The request header takes company and user from preferences; elemente starts empty and
		// receives only rows whose modificat flag is set.
		PostRQ<Conformitate> rq = new PostRQ<>();
		rq.companieId = this._preferences.get_comp_id();
		rq.companie = this._preferences.get_comp_name("");
		rq.user_id = this._preferences.get_user_id("");
		rq.user_name = this._preferences.get_user_name("");
		rq.elemente = new ArrayList<>();
		List<Conformitate> lst = this._adapter.getListItems();
		if(lst != null && lst.size() > 0) {
			for(Conformitate c : lst) {
				if(c.modificat) {
					// The clone, not the adapter's row, receives the screen date and the current
					// vehicle and user fields.
					Conformitate cClone = c.getClone();
					cClone.data = this._dateCrt;
					cClone.vehiculId = this._preferences.get_auto_id();
					cClone.nrInmatriculare = this._preferences.get_auto_number("");
					cClone.userId = this._preferences.get_user_id("");
					cClone.utilizator = this._preferences.get_user_name("");
					rq.elemente.add(cClone);
				}
			}
		}
		// If no row has modificat set, the request is still serialized with an empty elemente list
		// and passed on.
		String strData = rq.serializeJSON();
		Log.e(TAG, strData);
		// runAsyncTaskUpd returns without sending when hasNumber() is false.
		runAsyncTaskUpd(strData);
	}

	/**
	 * Returns true only when both the item list and the status list are non-null and non-empty.
	 */
	private boolean isAllLoaded(){
        if(this._rs != null && this._rs.results != null && this._rs.results.size() > 0) {
			if(this._rsSTATUSURICONFORMITATI != null && this._rsSTATUSURICONFORMITATI.results != null && this._rsSTATUSURICONFORMITATI.results.size() > 0) {
				return true;
			}
		}
        return false;
    }

	/**
	 * Cancelling the previous load means it gets onCancelled instead of onPostExecute, so only the
	 * newest load reaches processFinish.
	 */
	private void runAsyncTask() {
        if(this._asyncTaskGet != null) {
            this._asyncTaskGet.cancel(true);
            this._asyncTaskGet = null;
        }

        this._asyncTaskGet = new CompliancesAsyncTask();
        this._asyncTaskGet.delegate = ComplianceActivity.this;
        // The order must match the indexes read in CompliancesAsyncTask.doInBackground: company
        // id, vehicle id, token, date, user id, language. The ids become strings by concatenation
        // with "".
        this._asyncTaskGet.execute("" + this._preferences.get_comp_id(), ""+this._preferences.get_auto_id(), _preferences.get_access_token(""), Utils.dateToString(this._dateCrt, "yyyy-MM-dd'T'HH:mm:ss"), this._preferences.get_user_id(""), this._myLang);
	}

	private void runAsyncTaskUpd(String strData) {
		if(!hasNumber()) return;

        if(this._asyncTaskUpd != null) {
            this._asyncTaskUpd.cancel(true);
            this._asyncTaskUpd = null;
        }

        this._asyncTaskUpd = new CompliancesUpdAsyncTask();
        this._asyncTaskUpd.delegate = ComplianceActivity.this;
        // The order is body, token, language; doInBackground reads only the first two.
        this._asyncTaskUpd.execute(strData, _preferences.get_access_token(""), this._myLang);
	}

	private void runAsyncTaskGetSTATUSURICONFORMITATI() {
		if(this._asyncTaskGetSTATUSURICONFORMITATI != null) {
			this._asyncTaskGetSTATUSURICONFORMITATI.cancel(true);
			this._asyncTaskGetSTATUSURICONFORMITATI = null;
		}

		this._asyncTaskGetSTATUSURICONFORMITATI = new AsyncTaskGetNomenclator(this, CALL_INDEX_GET_STATUSURICONFORMITATI);
		this._asyncTaskGetSTATUSURICONFORMITATI.delegate = ComplianceActivity.this;
		this._asyncTaskGetSTATUSURICONFORMITATI.execute(
				"" + this._preferences.get_comp_id(),
				this._preferences.get_user_id(""),
				"GPS_STATUSURICONFORMITATI",
				_preferences.get_access_token(""),
				this._myLang);
	}

    @Override
    public void processFinish(String response, int index) {
        try{
            // The tasks return "" for any non-200 status or exception, so an empty response covers
            // every transport failure, and it is reported through Utils.handleException.
            if(Utils.isNullOrEmpty(response)) {
                throw new Exception("Null or empty response!");
            }
			if(index == CALL_INDEX_GET_CONFORMITATI) {
				this._rs = ConformitatiRS.deserialize(response);
				if(this._rs == null) {
					throw new Exception("Error on deserialize response!");
				}
				// When succes is false, the server's errors and warnings are appended to the
				// localized unexpected-error text.
				if(!this._rs.succes) {
					String errText = Language.getString(ComplianceActivity.this, R.string.ErrUnexpected) + this._rs.getErrors() + this._rs.getWarnings();
					throw new Exception(errText);
				}
				// A missing or empty result list leaves the adapter's previous rows in place, so a
				// reload that returns nothing does not clear the screen.
				if(this._rs.results != null && this._rs.results.size() > 0) {
					this._adapter.setListItems(this._rs.results);
					this._adapter.notifyDataSetChanged();
				}
			}
			else if(index == CALL_INDEX_GET_STATUSURICONFORMITATI) {
				this._rsSTATUSURICONFORMITATI = NomenclatoareRS.deserialize(response);
				if (this._rsSTATUSURICONFORMITATI == null) {
					throw new Exception("Error on deserialize response!");
				}
				if (!this._rsSTATUSURICONFORMITATI.succes) {
					String errText = Language.getString(ComplianceActivity.this, R.string.ErrUnexpected) + this._rsSTATUSURICONFORMITATI.getErrors() + this._rsSTATUSURICONFORMITATI.getWarnings();
					throw new Exception(errText);
				}
				if (this._rsSTATUSURICONFORMITATI.results != null && this._rsSTATUSURICONFORMITATI.results.size() > 0) {
					this._adapter.setListStatuses(this._rsSTATUSURICONFORMITATI.results);
				}
			}
			else if(index == CALL_INDEX_UPD_CONFORMITATI) {
				// The save response is checked only for its succes flag and messages; its results
				// are not read.
				ConformitatiRS rs = ConformitatiRS.deserialize(response);
				if(rs == null) {
					throw new Exception("Error on deserialize response!");
				}
				if(!rs.succes) {
					String errText = Language.getString(ComplianceActivity.this, R.string.ErrUnexpected) + rs.getErrors() + rs.getWarnings();
					throw new Exception(errText);
				}
				// A successful save triggers a new load, so the list shows what the server now
				// holds.
				runAsyncTask();//get the updated list
			}
        }
        catch(JsonSyntaxException ex){
            Utils.handleException(ex, getApplicationContext());
        }
        catch(Exception ex){
            Utils.handleException(ex, getApplicationContext());
        }
	}
 
	/**
	 * Fetches the day's items with a GET. A modal indeterminate dialog is shown while the request
	 * runs off the UI thread, and the body is returned only on HTTP 200.
	 */
	private class CompliancesAsyncTask extends AsyncTask<String, Void, String> {
		public AsyncResponse delegate = null;
		private ProgressDialog _waitDialog = null;
		/**
		 * Set on the background thread and read in onPostExecute, which AsyncTask runs on the UI
		 * thread after doInBackground has finished.
		 */
		private boolean _errInTask = false;
		private String _errMessage = "";

		@Override
		protected void onPreExecute() {
			this._errInTask = false;
			this._errMessage = "";

			this._waitDialog = new ProgressDialog(ComplianceActivity.this);
			this._waitDialog.setTitle(Language.getString(ComplianceActivity.this, R.string.loading));
			this._waitDialog.setMessage(Language.getString(ComplianceActivity.this, R.string.pleasewaitt));
			// Dismissing the dialog with back only closes it; the task keeps running and still
			// calls processFinish.
			this._waitDialog.setCancelable(true);
			this._waitDialog.setIndeterminate(true);
			this._waitDialog.show();
		}

		@Override
		protected String doInBackground(String... strings) {
			HttpURLConnection conn = null;
			int responseCode = 0;
			String output = "";
			try {
				final String strCompanieId = strings[0];
				final String strVehiculId = strings[1];
				// The "Bearer " prefix is added here, so callers pass the raw token.
				final String strAuthToken = "Bearer " + strings[2];
				final String strDate = strings[3];
				final String strUserId = strings[4];
				final String strLanguage = strings[5];

				// Only the date is URL-encoded, so its colons become %3A; the other values are
				// appended as given, for example companieId=12&vehiculId=7.
				final String strUrl = Utils.getURL("conformitati")
						+ "?companieId=" + strCompanieId
						+ "&vehiculId=" + strVehiculId
						+ "&data=" + URLEncoder.encode(strDate, "UTF-8")
						+ "&userId=" + strUserId
						+ "&lang=" + strLanguage;
				Log.e("URL", "" + strUrl);
				URL url = new URL(strUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				conn.setRequestProperty("Authorization", strAuthToken);
				conn.connect();
				// For an error status, getInputStream below throws IOException, so the error flag
				// is set, and the method returns "" because the code is not 200.
				responseCode = conn.getResponseCode();

				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				// Lines are joined with no separator, which leaves JSON content intact.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
				output = sb.toString();
			} catch (MalformedURLException ex) {
				this._errInTask = true;
				this._errMessage = Language.getString(ComplianceActivity.this, R.string.ErrInvalidURL);
				Utils.handleException(ex);
			} catch (IOException ex) {
				this._errInTask = true;
				this._errMessage = Language.getString(ComplianceActivity.this, R.string.ErrInvalidRequest);
				Utils.handleException(ex);
			} catch (Exception ex) {
				this._errInTask = true;
				this._errMessage = Language.getString(ComplianceActivity.this, R.string.ErrUnexpected);
				Utils.handleException(ex);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			// responseCode stays 0 if an exception occurred before a response, so that case also
			// returns "".
			if (responseCode == HttpURLConnection.HTTP_OK) {
				return output;
			} else
				return "";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (this._waitDialog != null && this._waitDialog.isShowing()) {
					this._waitDialog.dismiss();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (this._errInTask) {
				Toast.makeText(ComplianceActivity.this, this._errMessage, Toast.LENGTH_SHORT).show();
			}
			// The delegate is the activity; this index sends the result to the item-loading
			// branch.
			delegate.processFinish(result, CALL_INDEX_GET_CONFORMITATI);
		}
	}

	/**
	 * Posts the serialized changes as JSON to the same endpoint used for loading, then reports the
	 * body to processFinish under the update index.
	 */
	private class CompliancesUpdAsyncTask extends AsyncTask<String, Void, String> {
		public AsyncResponse delegate = null;
		private ProgressDialog _waitDialog = null;
		private boolean _errInTask = false;
		private String _errMessage = "";

		@Override
		protected void onPreExecute() {
			this._errInTask = false;
			this._errMessage = "";

			this._waitDialog = new ProgressDialog(ComplianceActivity.this);
			this._waitDialog.setTitle(Language.getString(ComplianceActivity.this, R.string.loading));
			this._waitDialog.setMessage(Language.getString(ComplianceActivity.this, R.string.pleasewaitt));
			this._waitDialog.setCancelable(true);
			this._waitDialog.setIndeterminate(true);
			this._waitDialog.show();
		}

		@Override
		protected String doInBackground(String... strings) {
			HttpURLConnection conn = null;
			int responseCode = 0;
			String output = "";
			try {
				final String strData = strings[0];
				final String strAuthToken = "Bearer " + strings[1];
				final String strUrl = Utils.getURL("conformitati");
				// Content-Length is taken from the UTF-8 byte count, not the character count; for
				// example "ă" is one character but two bytes.
				final byte[] postData = strData.getBytes(StandardCharsets.UTF_8);
				URL url = new URL(strUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				// Redirects are not followed, so a 3xx reply is not 200 and the task returns "".
				conn.setInstanceFollowRedirects(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
				conn.setRequestProperty("Authorization", strAuthToken);
				conn.setUseCaches(false);
				// A write failure is recorded here with the exception's own message, and the code
				// still goes on to read the response code.
				try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
					wr.write(postData);
					wr.flush();
				}
				catch (IOException ex) {
					this._errInTask = true;
					this._errMessage = ex.getMessage();
					Utils.handleException(ex);
				}
				responseCode = conn.getResponseCode();

				StringBuilder sb = new StringBuilder();
				// A read failure is also recorded with its raw message and replaces any message
				// from the write step.
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				}
				catch (IOException ex) {
					this._errInTask = true;
					this._errMessage = ex.getMessage();
					Utils.handleException(ex);
				}
				output = sb.toString();
			} catch (MalformedURLException ex) {
				this._errInTask = true;
				this._errMessage = Language.getString(ComplianceActivity.this, R.string.ErrInvalidURL);
				Utils.handleException(ex);
			} catch (IOException ex) {
				this._errInTask = true;
				this._errMessage = Language.getString(ComplianceActivity.this, R.string.ErrInvalidRequest);
				Utils.handleException(ex);
			} catch (Exception ex) {
				this._errInTask = true;
				this._errMessage = Language.getString(ComplianceActivity.this, R.string.ErrUnexpected);
				Utils.handleException(ex);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			// As in the load task, any non-200 code, including 0 after an early exception, yields
			// "".
			if (responseCode == HttpURLConnection.HTTP_OK) {
				return output;
			} else
				return "";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (this._waitDialog != null && this._waitDialog.isShowing()) {
					this._waitDialog.dismiss();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (this._errInTask) {
				Toast.makeText(ComplianceActivity.this, this._errMessage, Toast.LENGTH_SHORT).show();
			}
			// This index makes processFinish check the save result and, on success, reload the
			// list.
			delegate.processFinish(result, CALL_INDEX_UPD_CONFORMITATI);
		}
	}
}
