/*
 * Builds the full backend URLs by joining one base address from Config with a path that
 * Keys.getEndpoint returns for a given name. Every URL is a computed property on the companion
 * object of the Constants interface, so Kotlin callers read it as Constants.NAME without creating
 * an instance. Nothing is stored: each read calls Config.BACKEND_URL and Keys.getEndpoint again
 * and concatenates the two strings, so the result follows whatever they return at that moment.
 * CLIENT_ID is the only fixed value.
 */
package com.brinobex.ppob.api

import com.brinobex.ppob.config.Config
import com.brinobex.ppob.util.Keys

/**
 * The interface declares no abstract members, and its values are reached through the companion
 * object rather than through an implementing class.
 */
interface Constants {
    companion object {
        /**
         * A compile-time constant string, so it can be used in annotation arguments and other
         * constant expressions. It holds the text "1", not an integer, so any numeric comparison
         * needs a conversion first.
         */
        const val CLIENT_ID = "1"
        /**
         * This is a getter rather than a stored value, so a change to Config.BACKEND_URL shows up
         * in every URL below on its next read. The base is joined with no separator, so the
         * slashes in the two parts decide the shape. With a base ending in "/" and an endpoint
         * "a.php", the result is the base followed by "a.php". If neither part has a slash, the
         * two run together.
         */
        val API_DOMAIN: String get() = Config.BACKEND_URL

        // Each endpoint path is looked up through Keys and appended to the backend URL
        val METHOD_GET_PROMO_FULLSCREEN: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_PROMO_FULLSCREEN")
        /**
         * Each key passed to Keys is its own string literal that matches the property name.
         * Renaming a property does not change its key, so when either side changes, the property
         * name and the key must be kept in step by hand.
         */
        val METHOD_GET_INTRO: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_INTRO")
        /**
         * The LINK_ properties are built the same way as the METHOD_ ones. The getter returns only
         * the base plus the endpoint, so any file or page name has to be added after this value.
         */
        val LINK_IMAGE_FITUR: String get() = API_DOMAIN + Keys.getEndpoint("LINK_IMAGE_FITUR")
        val LINK_WEBVIEW_PAGES: String get() = API_DOMAIN + Keys.getEndpoint("LINK_WEBVIEW_PAGES")
        val LINK_WEBVIEW_INBOX: String get() = API_DOMAIN + Keys.getEndpoint("LINK_WEBVIEW_INBOX")
        val METHOD_GET_DATA_USER: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_USER")
        val METHOD_GET_DATA_PACKAGE: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_PACKAGE")
        val METHOD_GET_DATA_PAYMENT: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_PAYMENT")
        val METHOD_GET_CART_USER: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_CART_USER")
        /**
         * Every getter here is independent of the others. Changing how one path is resolved means
         * changing only the key it passes; no shared table in this file has to be updated.
         */
        val METHOD_GET_DATA_TRANSAKSI: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_TRANSAKSI")
        val METHOD_GET_DATA_PAKET_INTERNET: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_PAKET_INTERNET")
        val METHOD_GET_DATA_PREFIX: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_PREFIX")
        val METHOD_GET_DATA_PROMO: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_PROMO")
        val METHOD_GET_DATA_BANNER: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_BANNER")
        val METHOD_GET_VERIFY_EMAIL: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_VERIFY_EMAIL")
        val METHOD_GET_DATA_HARGA_PRODUK_PASCA_DIGIFLAZZ: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_HARGA_PRODUK_PASCA_DIGIFLAZZ")
        val GET_DATA_FLASH_SALE: String get() = API_DOMAIN + Keys.getEndpoint("GET_DATA_FLASH_SALE")
        /**
         * These three properties differ only in the key they pass. They resolve to distinct paths
         * only if Keys maps the three keys to different values.
         */
        val BUY_PACKAGE_JOIN: String get() = API_DOMAIN + Keys.getEndpoint("BUY_PACKAGE_JOIN")
        val CANCEL_PACKAGE_JOIN: String get() = API_DOMAIN + Keys.getEndpoint("CANCEL_PACKAGE_JOIN")
        val PENDING_PACKAGE_JOIN: String get() = API_DOMAIN + Keys.getEndpoint("PENDING_PACKAGE_JOIN")
        val API_AGEN_DASHBOARD: String get() = API_DOMAIN + Keys.getEndpoint("API_AGEN_DASHBOARD")
        /**
         * Reading this twice, for example once to build a request and once to log it, performs two
         * lookups. The two strings are equal only if Config and Keys return the same values both
         * times, so a caller that needs one consistent URL should read it once into a local.
         */
        val METHOD_VERIFY_PIN: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_VERIFY_PIN")
        val API_DOWNLINE_LIST: String get() = API_DOMAIN + Keys.getEndpoint("API_DOWNLINE_LIST")
        val API_TRANSAKSI_TIM: String get() = API_DOMAIN + Keys.getEndpoint("API_TRANSAKSI_TIM")
        val API_RIWAYAT_UPGRADE: String get() = API_DOMAIN + Keys.getEndpoint("API_RIWAYAT_UPGRADE")
        val API_LEADERBOARD: String get() = API_DOMAIN + Keys.getEndpoint("API_LEADERBOARD")
        val API_MUTASI_BONUS: String get() = API_DOMAIN + Keys.getEndpoint("API_MUTASI_BONUS")
        val API_RINGKASAN_TIM: String get() = API_DOMAIN + Keys.getEndpoint("API_RINGKASAN_TIM")
        val API_RINGKASAN_TRX: String get() = API_DOMAIN + Keys.getEndpoint("API_RINGKASAN_TRX")
        val METHOD_GET_DATA_EDIT_MARKUP: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_EDIT_MARKUP")
        val METHOD_GET_DATA_CONFIG: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_CONFIG")
        val METHOD_POST_EDIT_MARKUP_DOWNLINE: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_POST_EDIT_MARKUP_DOWNLINE")
        val METHOD_POST_SIMPAN_DATA_FAVORITE: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_POST_SIMPAN_DATA_FAVORITE")
        val METHOD_POST_DELETE_DATA_FAVORITE: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_POST_DELETE_DATA_FAVORITE")
        val METHOD_POST_EDIT_CONFIG: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_POST_EDIT_CONFIG")
        val METHOD_POST_EDIT_PROFILE: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_POST_EDIT_PROFILE")
        val METHOD_POST_KYC: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_POST_KYC")
        /**
         * No try block or fallback surrounds the concatenation. Any exception thrown by
         * Config.BACKEND_URL or Keys.getEndpoint propagates straight out of this getter, and the
         * same holds for every other entry.
         */
        val METHOD_POST_NEW_SESSION: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_POST_NEW_SESSION")
        val METHOD_POST_TUKAR_BONUS: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_POST_TUKAR_BONUS")
        val METHOD_GET_CEK_NAMA_AKUN_BANK_ADMIN: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_CEK_NAMA_AKUN_BANK_ADMIN")
        val METHOD_GET_CEK_NAMA_AKUN: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_CEK_NAMA_AKUN")
        val METHOD_GET_DATA_INBOX: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_INBOX")
        val METHOD_GET_DATA_HARGA_PRODUK_PREPAID_DIGIFLAZZ: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_HARGA_PRODUK_PREPAID_DIGIFLAZZ")
        val METHOD_GET_DATA_HARGA_PRODUK_BELANJA: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_HARGA_PRODUK_BELANJA")
        val METHOD_GET_DATA_HARGA_PRODUK_LAINNYA: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_HARGA_PRODUK_LAINNYA")
        val DETAIL_PRODUK_LAINNYA: String get() = API_DOMAIN + Keys.getEndpoint("DETAIL_PRODUK_LAINNYA")
        val ENDPOINT_DIGIFLAZZ_INQUIRY_PLN: String get() = API_DOMAIN + Keys.getEndpoint("ENDPOINT_DIGIFLAZZ_INQUIRY_PLN")
        val METHOD_GET_CEK_TRX_PREPAID_DIGIFLAZZ: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_CEK_TRX_PREPAID_DIGIFLAZZ")
        val METHOD_GET_CEK_TRX_PRODUK_LAIN: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_CEK_TRX_PRODUK_LAIN")
        val METHOD_GET_CEK_TRX_PASCA_DIGIFLAZZ: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_CEK_TRX_PASCA_DIGIFLAZZ")
        val METHOD_GET_DATA_HISTORY_TRANSAKSI_PREPAID: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_HISTORY_TRANSAKSI_PREPAID")
        val METHOD_GET_DATA_FAVORITE: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_FAVORITE")
        val METHOD_GET_DATA_HISTORY_TRANSAKSI_ALL_DASHBOARD: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_HISTORY_TRANSAKSI_ALL_DASHBOARD")
        val METHOD_GET_DATA_HISTORY_TRANSAKSI_ALL: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_HISTORY_TRANSAKSI_ALL")
        val METHOD_GET_DATA_MENU_FITUR: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_MENU_FITUR")
        val METHOD_GET_DATA_HISTORY_TRANSAKSI_PREPAID_DOWNLINE: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_HISTORY_TRANSAKSI_PREPAID_DOWNLINE")
        val METHOD_GET_DATA_PEMBAYARAN_BANK: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_PEMBAYARAN_BANK")
        val METHOD_GET_DATA_HISTORY_TRANSAKSI_PASCA: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_HISTORY_TRANSAKSI_PASCA")
        val METHOD_GET_DATA_HISTORY_TRANSAKSI_BANK: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_HISTORY_TRANSAKSI_BANK")
        val METHOD_GET_DATA_HISTORY_TRANSAKSI_DEPOSIT: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_HISTORY_TRANSAKSI_DEPOSIT")
        val METHOD_GET_DATA_HISTORY_TRANSAKSI_TRANSFER_DEPOSIT: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_HISTORY_TRANSAKSI_TRANSFER_DEPOSIT")
        val METHOD_GET_DATA_HISTORY_BONUS_LEVEL_TRANSAKSI: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_HISTORY_BONUS_LEVEL_TRANSAKSI")
        val METHOD_GET_DATA_HISTORY_MUTASI_SALDO: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_HISTORY_MUTASI_SALDO")
        val METHOD_GET_DATA_DOWNLINE: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_DOWNLINE")
        val LINK_LOGO_OPERATOR: String get() = API_DOMAIN + Keys.getEndpoint("LINK_LOGO_OPERATOR")
        val LINK_IMAGE_PRODUK_BELANJA: String get() = API_DOMAIN + Keys.getEndpoint("LINK_IMAGE_PRODUK_BELANJA")
        val LINK_FOTO_PROFILE: String get() = API_DOMAIN + Keys.getEndpoint("LINK_FOTO_PROFILE")
        val LINK_ICON_NOTIFIKASI: String get() = API_DOMAIN + Keys.getEndpoint("LINK_ICON_NOTIFIKASI")
        val LINK_LOGO_BANK: String get() = API_DOMAIN + Keys.getEndpoint("LINK_LOGO_BANK")
        val METHOD_GET_DATA_BANK: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_BANK")
        val METHOD_GET_DATA_STATISTIK: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_STATISTIK")
        val METHOD_GET_CEK_NAMA_AKUN_BANK: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_CEK_NAMA_AKUN_BANK")
        val METHOD_GET_CEK_TRX_TRANSFER_BANK: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_CEK_TRX_TRANSFER_BANK")
        val METHOD_GET_RECENT_TRANSFER_BANK: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_RECENT_TRANSFER_BANK")
        val METHOD_GET_CEK_TRX_DEPOSIT: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_CEK_TRX_DEPOSIT")
        val METHOD_GET_CEK_TRX_TRANSFER_DEPOSIT: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_CEK_TRX_TRANSFER_DEPOSIT")
        val METHOD_GET_CEK_DATA_TAGIHAN_PASCA: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_CEK_DATA_TAGIHAN_PASCA")
        val METHOD_GET_DETAIL_DATA_DOWNLINE: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DETAIL_DATA_DOWNLINE")
        /**
         * The name METHOD_SET_PIN_SECURITYT is used as it stands in both the property and its key.
         * Code that refers to it must use the same spelling.
         */
        val METHOD_SET_PIN_SECURITYT: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_SET_PIN_SECURITYT")
        val METHOD_REQUEST_OTP: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_REQUEST_OTP")
        val METHOD_VERIFY_PASSWORD: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_VERIFY_PASSWORD")
        val METHOD_POST_SEARCH_DATA_DESTINATION_RAJA_ONGKIR: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_POST_SEARCH_DATA_DESTINATION_RAJA_ONGKIR")
        val METHOD_HANDLE_CART: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_HANDLE_CART")
        val METHOD_GET_DATA_PRODUK: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DATA_PRODUK")
        val METHOD_POST_CHECKOUT_BELANJA: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_POST_CHECKOUT_BELANJA")
        val METHOD_REQUEST_DETAIL_PRODUK: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_REQUEST_DETAIL_PRODUK")
        val METHOD_GET_SHIPPING_OPTION: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_SHIPPING_OPTION")
        val METHOD_GET_HISTORY_BELANJA: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_HISTORY_BELANJA")
        val METHOD_GET_DETAIL_HISTORY: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_DETAIL_HISTORY")
        /**
         * None of these getters takes parameters, so identifiers, query strings or extra path
         * segments are never part of the returned value and must be added to it afterwards.
         */
        val METHOD_GET_BINARY_TREE: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_BINARY_TREE")
        val API_PESAWAT_MASKAPAI: String get() = API_DOMAIN + Keys.getEndpoint("API_PESAWAT_MASKAPAI")
        val API_PESAWAT_BANDARA: String get() = API_DOMAIN + Keys.getEndpoint("API_PESAWAT_BANDARA")
        val API_PESAWAT_SEARCH_RESULT: String get() = API_DOMAIN + Keys.getEndpoint("API_PESAWAT_SEARCH_RESULT")
        val METHOD_GET_KATALOG_HADIAH: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_KATALOG_HADIAH")
        val METHOD_GET_RIWAYAT_POIN: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_GET_RIWAYAT_POIN")
        val METHOD_TUKAR_POIN_SALDO: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_TUKAR_POIN_SALDO")
        val METHOD_TUKAR_HADIAH_KATALOG: String get() = API_DOMAIN + Keys.getEndpoint("METHOD_TUKAR_HADIAH_KATALOG")
        /**
         * The last entry follows the same pattern. To add a new endpoint, declare another getter
         * with a key that Keys.getEndpoint recognises; nothing else in this file needs to change.
         */
        val DOWNLOAD_PRODUK_VIRTUAL: String get() = API_DOMAIN + Keys.getEndpoint("DOWNLOAD_PRODUK_VIRTUAL")
    }
}
