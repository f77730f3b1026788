/*
 * Exposes each RestApi endpoint as one method that starts the call and passes on a callback. The
 * init block builds an OkHttp client with a header-adding interceptor, and a Retrofit instance
 * that parses bodies with Gson and runs callbacks through a main-looper Handler; every public
 * method then goes through deliver. Because deliver maps an unsuccessful reply, an empty body and
 * a network failure all to null, a caller can only tell that something failed, not which.
 */
package com.brinobex.ppob.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.brinobex.ppob.config.Config
import com.brinobex.ppob.model.BannerItem
import com.brinobex.ppob.model.CartPayloadTracking
import com.brinobex.ppob.model.RajaOngkirTrackingResponse
import com.brinobex.ppob.util.Keys
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds RestApi on Config.BACKEND_URL. Every request carries the x-api-key and the member's
 * Basic credentials. Each call hands the parsed body, or null on a failed request or reply, to
 * its callback on the main thread.
 */
class RestApiService(context: Context, username: String, password: String) {

    private val api: RestApi

    init {
        // NO_WRAP keeps the Base64 text on one line; default flags would add a line break, which
        // doesn't belong in a header value. The credentials are fixed here, so changed ones need a
        // new RestApiService.
        val basicAuth = Base64.encodeToString("$username:$password".toByteArray(), Base64.NO_WRAP)
        // header() replaces any value of the same name, so these two win over any that a RestApi
        // method sets.
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("x-api-key", Keys.apiKey)
                        .header("Authorization", "Basic $basicAuth")
                        .build()
                )
            }
            .build()
        // The executor posts each Retrofit callback as a message, so onResult runs after the
        // current main-thread work, never inside the caller's own call to a method here.
        val mainHandler = Handler(Looper.getMainLooper())
        // Config.BACKEND_URL is read once here, so a later change to ppob.backend.url reaches only
        // services built afterwards.
        api = Retrofit.Builder()
            .baseUrl(Config.BACKEND_URL)
            .client(client)
            .callbackExecutor { mainHandler.post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RestApi::class.java)
    }

    private fun <T> Call<T>.deliver(onResult: (T?) -> Unit) {
        enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                onResult(if (response.isSuccessful) response.body() else null)
            }

            // Timeouts, lost connections and replies Gson can't parse end here; the URL is logged
            // with the error.
            override fun onFailure(call: Call<T>, t: Throwable) {
                Log.e("RestApiService", "Request gagal: ${call.request().url()}", t)
                onResult(null)
            }
        })
    }

    fun SignUser(userData: UserSignInfo, onResult: (ResponseUserSignInInfo?) -> Unit) {
        api.signUser(userData).deliver(onResult)
    }

    fun SignUpUser(userData: UserSignUpInfo, onResult: (ResponseUserSignUpInfo?) -> Unit) {
        api.signUpUser(userData).deliver(onResult)
    }

    fun ProsesTrxDeposit(paramData: ParamProsesTrxDeposit, onResult: (ResponseProsesTrxDepositKeServer?) -> Unit) {
        api.prosesTrxDepositKeServer(paramData).deliver(onResult)
    }

    fun ProsesTrxPrepaid(paramData: ParamProsesTrxPrepaid, onResult: (ResponseProsesTrxPrepaidKeServer?) -> Unit) {
        api.prosesTrxPrepaidKeServer(paramData).deliver(onResult)
    }

    fun ProsesTrxProdukLainnya(paramData: ParamProsesTrxPrepaid, onResult: (ResponseProsesTrxPrepaidKeServer?) -> Unit) {
        api.prosesTrxProdukLainnyaKeServer(paramData).deliver(onResult)
    }

    fun ProsesTrxPasca(paramData: ParamProsesTrxPasca, onResult: (ResponseProsesTrxPascaKeServer?) -> Unit) {
        api.prosesTrxPascaKeServer(paramData).deliver(onResult)
    }

    fun ProsesTrxTransferBank(paramData: ParamProsesTrxTransferBank, onResult: (ResponseProsesTrxTransferKeServer?) -> Unit) {
        api.prosesTrxTransferKeServer(paramData).deliver(onResult)
    }

    fun ProsesTrxTransferDeposit(paramData: ParamProsesTrxTransferDeposit, onResult: (ResponseProsesTrxTransferDepositKeServer?) -> Unit) {
        api.prosesTrxTransferDepositKeServer(paramData).deliver(onResult)
    }

    fun getDataIklan(onResult: (List<BannerItem>?) -> Unit) {
        api.getBanners().deliver(onResult)
    }

    fun GetDataCart(paramData: CartPayload, onResult: (CartResponse?) -> Unit) {
        api.getDataCart(paramData).deliver(onResult)
    }

    fun GetDataTracking(paramData: CartPayloadTracking, onResult: (RajaOngkirTrackingResponse?) -> Unit) {
        api.getDataTracking(paramData).deliver(onResult)
    }
}
