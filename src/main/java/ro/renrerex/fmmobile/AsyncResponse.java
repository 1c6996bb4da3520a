package ro.renrerex.fmmobile;

/**
 * Interface used to notify main activity after an async task has finished
 */
public interface AsyncResponse {

    /**
     * Called on the UI thread from onPostExecute. inTaskIndex tells which request produced
     * strResponse.
     */
    void processFinish(String strResponse, int inTaskIndex);

}
