/*
 * Background task that posts to the given URL, loads the response into SystemConfiguration, and
 * then reports a version status to the activity. While it runs, the activity's mUpdateTask points
 * to it: onPreExecute sets the field, and both onPostExecute and onCancelled clear it.
 * doInBackground yields SERVICE_RET_OK when the configuration loads and null otherwise.
 * onPostExecute turns that result into a status code for updateOrGoOut.
 */
package com.garsadex.vpn.client.tablet;

import android.os.AsyncTask;

import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

class ConnectActivityClosure11 extends AsyncTask<Void, Void, Integer>
{
  final ConnectActivity activity;
  final String url;
  final int SERVICE_RET_OK = 1;

  ConnectActivityClosure11(ConnectActivity paramConnectActivity, String paramString) {
    this.activity = paramConnectActivity;
    this.url = paramString;
  }

  protected Integer doInBackground(Void[] ret)
  {
    String response = null;
    HttpConnect rmotelink = new HttpConnect();
    try{
         // Any exception from the request is logged and leaves response null, which the check
         // below treats as a failure.
         response = rmotelink.requestStringWithURL(url, null, "POST", null);
    }catch(Exception e){
    	Log.warn("ConnectActivity", String.format("request service exception:%s", new Object[] { url }),e);
    }
    android.util.Log.i("ConnectActivity"," start get the xml??");
    if(response == null || response.equals("")){
    	Log.warn("ConnectActivity", "fail to get service version.");
    	return null;
    }
    // A response that fails to load also yields null, so onPostExecute treats it the same as a
    // failed request.
    boolean isLoadSuccess = SystemConfiguration.getInstance().loadConfigMap(1, response);
    return isLoadSuccess ? SERVICE_RET_OK : null ;
  }

  protected void onCancelled()
  {
    activity.mUpdateTask = null;
  }

  protected void onPostExecute(Integer ret)
  {
    activity.mUpdateTask = null;
    int serviceUpdStatus;
    // A null result gives status 4, and a missing service version gives status 3. Otherwise
    // AppUtils.checkVersionStatus compares the client version and the minimum version with the
    // service version.
    if(ret != null){
    	String serviceVer = SystemConfiguration.getInstance().getVersion();
    	Log.info("ConnectActivity", String.format("current version:%s, suport min version:%s, Service version:%s.", new Object[] { "7.6.9.2103", "5.2.1.0",serviceVer }));
    	if(serviceVer != null)
        serviceUpdStatus = AppUtils.checkVersionStatus("7.6.9.2103", "5.2.1.0", serviceVer);
      else
      	serviceUpdStatus = 3;
    }else{
    	serviceUpdStatus = 4;
    }

    activity.updateOrGoOut(serviceUpdStatus);
  }

  protected void onPreExecute()
  {
    activity.mUpdateTask = this;
  }
}
