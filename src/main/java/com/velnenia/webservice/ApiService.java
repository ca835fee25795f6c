/*
 * Retrofit turns each method into an HTTP call against the current base URL. The form posts and
 * the file list are decoded from JSON into the response classes, while downloadFile returns the
 * raw body.
 */
package com.velnenia.webservice;

import com.velnenia.webservice.response.ApiCallback;
import com.velnenia.webservice.response.OVPNFilesResponse;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The vendor's API, relative to the base URL in use.
 */
public interface ApiService {

    @FormUrlEncoded
    @POST("login")
    Call<ApiCallback> loginUser(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("check_pin")
    Call<ApiCallback> checkPinExpiry(@Field("login_pin") String pin);

    @FormUrlEncoded
    @POST("logout")
    Call<ApiCallback> logoutUser(@Field("login_pin") String pin);

    @GET("files")
    Call<OVPNFilesResponse> getFiles();

    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String downloadUrl);
}
