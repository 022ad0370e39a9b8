/*
 * Declares the single form-encoded POST that sends a product id, user id, token, package name and
 * provider to a server. The target comes from the @Url argument, so each call picks its endpoint.
 * An absolute URL replaces the client's base, while a relative one resolves against it.
 */
package com.solvivik.uwz.util;

import com.solvivik.uwz.model.PurchaseResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface RetrofitService {

    @FormUrlEncoded
    @POST
    Call<PurchaseResponse> postPurchaseData(@Url String url,
                                            @Field("productId") String productId,
                                            @Field("userId") String userId,
                                            @Field("token") String token,
                                            @Field("packageName") String packageName,
                                            @Field("provider") String provider);
}
