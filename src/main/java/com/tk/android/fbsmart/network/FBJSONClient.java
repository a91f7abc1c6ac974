/*
 * Declares one Retrofit call that posts a form-encoded target temperature for a device identifier,
 * together with a session id and an xhr flag, and reads the reply as SetTemperatureResponse.
 */
package com.tk.android.fbsmart.network;

import com.tk.android.fbsmart.model.SetTemperatureResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface FBJSONClient {

	@FormUrlEncoded
	@POST("net/home_auto_overview.lua")
  Call<SetTemperatureResponse> setTemperature(@Field("sid") String sid, @Field("device") String identifier,
	                                            @Field("target_temperature") String temperatureString, @Field("xhr") String flag);

}
