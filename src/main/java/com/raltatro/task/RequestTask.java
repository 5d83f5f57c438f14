/*
 * Runs one JSON request through the Web singleton on a background thread and passes the parsed
 * Response to a ResponseListener on the main thread. The URL, body and response class are fixed in
 * the constructor, so the task is built per request, and the varargs given to execute are ignored.
 */
package com.raltatro.task;

import android.os.AsyncTask;

import com.raltatro.R;
import com.raltatro.http.Web;
import com.raltatro.http.response.Response;
import com.raltatro.http.response.ServerStatus;
import com.raltatro.http.response.listeners.ResponseListener;
import com.raltatro.util.AppUtil;

public class RequestTask extends AsyncTask<String, Void, Response> {
    private final String url;
    private final Object requestData;
    private final ResponseListener listener;
    private final Class<? extends Response> responseClass;

    public RequestTask(String urlEndPoint, Object requestData, Class<? extends Response> response,
                       ResponseListener listener) {
        this.url = urlEndPoint;
        this.requestData = requestData;
        this.listener = listener;
        this.responseClass = response;
    }

    @Override
    protected Response doInBackground(String... arg) {
        return Web.getInstance().createJsonRequest(url, requestData, responseClass);
    }

    /**
     * The result goes to the listener as is, without checking the status code.
     */
    @Override
    protected void onPostExecute(Response result) {
        listener.onTaskComplete(result);
    }

    @Override
    protected void onCancelled() {
        listener.onTaskCancelled();
    }

    /**
     * Parses the status code as an integer: 200 forwards the result to the listener, and any other
     * code shows a long server-error toast while the listener gets no call. A code that is not
     * numeric throws NumberFormatException.
     */
    private void checkServerResponse(ServerStatus serverStatus, Response result) {
        switch (Integer.parseInt(serverStatus.getCode())) {
            case 200:
                listener.onTaskComplete(result);
                break;
            default:
                AppUtil.showLongToast(AppUtil.getStringRes(R.string.error_server));
                break;
        }
    }
}
