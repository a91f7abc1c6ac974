/*
 * Declares Retrofit GETs that return parsed XML: four variants against login_sid.lua that differ
 * only in the query parameters they add, and a device list request whose fixed switchcmd query
 * Retrofit joins with the sid parameter.
 */
package com.tk.android.fbsmart.network;

import com.tk.android.fbsmart.model.DeviceList;
import com.tk.android.fbsmart.model.SessionInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface FBXMLClient {

	@GET("login_sid.lua")
  Call<SessionInfo> checkLogin(@Query("sid") String sid);

	@GET("login_sid.lua")
  Call<SessionInfo> login(@Query("response") String response);

	@GET("login_sid.lua")
  Call<SessionInfo> login(@Query("username") String user, @Query("response") String response);
  
  @GET("login_sid.lua")
  Call<SessionInfo> preLogin();

	@GET("webservices/homeautoswitch.lua?switchcmd=getdevicelistinfos")
  Call<DeviceList> getDeviceList(@Query("sid") String sid);

}
