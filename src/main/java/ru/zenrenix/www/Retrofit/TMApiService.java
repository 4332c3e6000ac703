/*
 * Declares Retrofit calls to the candidate API; each path is relative to the base URL of the
 * Retrofit instance that builds it, and each method returns a Call that runs only when executed or
 * enqueued. Request and reply bodies are wrapped in Data.
 */
package ru.zenrenix.www.Retrofit;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import ru.zenrenix.www.Storage.Candidate.Attribute;
import ru.zenrenix.www.Storage.Candidate.AttributeReferralCode;
import ru.zenrenix.www.Storage.Candidate.Candidate;
import ru.zenrenix.www.Storage.Candidate.CandidatePhotoViews;
import ru.zenrenix.www.Storage.Candidate.CarColors;
import ru.zenrenix.www.Storage.Candidate.Data;
import ru.zenrenix.www.Storage.Candidate.NewCandidate;

/**
 * The taxi service's REST API for candidates (JSON:API); the candidate's token goes in the
 * Authorization header.
 */
public interface TMApiService {
    @GET("settings")
    Call<Data<Candidate.SettingsResponse>> getSettings();

    @GET("car_colors")
    Call<CarColors> getColors();

    @GET("attributes")
    Call<Data<ArrayList<Attribute>>> getAttributes();

    @GET("photo_views")
    Call<Data<ArrayList<Attribute>>> getPhotoViews();

    /**
     * The token goes into the header as given, so the caller supplies any scheme prefix.
     */
    @POST("candidates/photos")
    Call<Data<CandidatePhotoViews>> sendPhotoViews(@Header("Authorization") String token, @Body Data<CandidatePhotoViews> data);

    @POST("candidates")
    Call<Data<NewCandidate>> createCandidate(@Body Data<NewCandidate> data);

    /**
     * Retrofit substitutes id into the path, URL-encoding it.
     */
    @GET("candidates/{id}")
    Call<Data<NewCandidate>> getCandidate(@Header("Authorization") String token, @Path("id") String id);

    /**
     * Sent with no token.
     */
    @GET("referral_codes/{code}")
    Call<Data<AttributeReferralCode>> checkReferralCode(@Path("code") String code);
}
