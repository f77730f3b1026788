/*
 * Declares the HTTP endpoints that Retrofit turns into a client. Each method maps to one path
 * relative to the base URL of the Retrofit instance. It returns an unexecuted Call, and nothing is
 * sent until the caller executes or enqueues it. POST methods serialize their @Body object through
 * the configured converter and declare a JSON content type.
 */
package com.brinobex.ppob.api

import com.brinobex.ppob.model.BannerItem
import com.brinobex.ppob.model.CartPayloadTracking
import com.brinobex.ppob.model.RajaOngkirTrackingResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Retrofit.create builds the implementation at runtime. A Call can be executed only once, so a
 * retry needs clone().
 */
interface RestApi {
    @Headers("Content-Type: application/json")
    @POST("api/v3/method/signin_v2_1")
    fun signUser(@Body userData: UserSignInfo): Call<ResponseUserSignInInfo>

    @Headers("Content-Type: application/json")
    @POST("api/v3/method/signup_v2")
    fun signUpUser(
            @Body userSignupData: UserSignUpInfo
    ): Call<ResponseUserSignUpInfo>

    @Headers("Content-Type: application/json")
    @POST("api/v3/ppob/proses_deposit_v2")
    fun prosesTrxDepositKeServer(
            @Body paramData: ParamProsesTrxDeposit
    ): Call<ResponseProsesTrxDepositKeServer>

    @Headers("Content-Type: application/json")
    @POST("api/v3/ppob/proses_trx_prepaid_v2")
    fun prosesTrxPrepaidKeServer(
            @Body paramData: ParamProsesTrxPrepaid
    ): Call<ResponseProsesTrxPrepaidKeServer>

    /**
     * Shares ParamProsesTrxPrepaid and its response type with prosesTrxPrepaidKeServer and differs
     * only in path, so changing either type affects both endpoints.
     */
    @Headers("Content-Type: application/json")
    @POST("api/v3/ppob/proses_trx_produk_lainnya")
    fun prosesTrxProdukLainnyaKeServer(
            @Body paramData: ParamProsesTrxPrepaid
    ): Call<ResponseProsesTrxPrepaidKeServer>


    @Headers("Content-Type: application/json")
    @POST("api/v3/ppob/proses_trx_pasca")
    fun prosesTrxPascaKeServer(
            @Body paramData: ParamProsesTrxPasca
    ): Call<ResponseProsesTrxPascaKeServer>

    @Headers("Content-Type: application/json")
    @POST("api/v3/ppob/proses_transfer_bank")
    fun prosesTrxTransferKeServer(
            @Body paramData: ParamProsesTrxTransferBank
    ): Call<ResponseProsesTrxTransferKeServer>

    @Headers("Content-Type: application/json")
    @POST("api/v3/ppob/proses_trx_belanja")
    fun prosesTrxBelanjaKeServer(
            @Body paramData: ParamProsesTrxBelanja
    ): Call<ResponseProsesTrxBelanjaKeServer>

    @Headers("Content-Type: application/json")
    @POST("api/v3/ppob/proses_transfer_deposit")
    fun prosesTrxTransferDepositKeServer(
            @Body paramData: ParamProsesTrxTransferDeposit
    ): Call<ResponseProsesTrxTransferDepositKeServer>

    /**
     * The only GET here, so it sends no body and no Content-Type header. The response must be a
     * JSON array, which is decoded into BannerItem objects.
     */
    @GET("api/v3/ppob/list_banner_promosi")
    fun getBanners(): Call<List<BannerItem>>

    @Headers("Content-Type: application/json")
    @POST("api/v3/cart/get")
    fun getDataCart(@Body paramData: CartPayload): Call<CartResponse>

    /**
     * Takes CartPayloadTracking rather than the CartPayload used by getDataCart.
     */
    @Headers("Content-Type: application/json")
    @POST("api/v3/rajaongkir/tracking")
    fun getDataTracking(@Body paramData: CartPayloadTracking): Call<RajaOngkirTrackingResponse>
}
