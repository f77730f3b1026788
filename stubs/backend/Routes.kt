/*
 * STAND-IN for the app's own server (not part of the app): its routing table, the one place that
 * says which path answers which call.
 *
 * A named route answers the path that the app's `util.Keys.getEndpoint(NAME)` gives when that class
 * is on the class path (read by reflection), else the default path written here; the lead aligns
 * the defaults with Keys. Several names may share one path: the body's `cmd` then picks the route.
 * Retrofit routes are the paths in api/RestApi.kt. Fixed outside addresses in the app code (prayer
 * times, ...) get a route under their own path; the app's setting for that address points here.
 */
package stub.backend

enum class KeyRule {
    /** checked when the app sends it (a wrong key is refused) */
    IF_SENT,
    /** every caller in the app sends it: a missing key is refused too */
    REQUIRED
}

class Route(
    val name: String,
    val path: String,
    val query: Map<String, String>,
    val cmds: Set<String>?,
    val key: KeyRule,
    val prefix: Boolean,
    val handler: (Call) -> Reply
) {
    fun matches(c: Call): Boolean =
        (if (prefix) c.path == path || c.path.startsWith("$path/") else c.path == path) &&
            query.all { (k, v) -> c.query[k] == v }
}

object Routes {
    fun table(stub: BackendStub): List<Route> {
        val x = stub.trx
        val h = x.h
        val t = mutableListOf<Route>()

        /** a path the app builds as Constants.NAME = BACKEND_URL + Keys.getEndpoint("NAME") */
        fun named(name: String, default: String, cmds: Set<String>? = null, key: KeyRule = KeyRule.IF_SENT, handler: (Call) -> Reply) {
            val given = AppKeys.endpoint(name)?.trim()?.takeIf { it.isNotEmpty() } ?: default
            val p = given.substringAfter("://").let { if (given.contains("://")) it.substringAfter('/') else it }
            val path = p.substringBefore('?').trimStart('/')
            val query = if (p.contains('?')) BackendStub.parseQuery(p.substringAfter('?')) else emptyMap()
            t.add(Route(name, path, query, cmds, key, false, handler))
        }

        /** a fixed path: Retrofit (api/RestApi.kt) or an outside service's address */
        fun fixed(name: String, path: String, prefix: Boolean = false, handler: (Call) -> Reply) {
            t.add(Route(name, path, emptyMap(), null, KeyRule.IF_SENT, prefix, handler))
        }

        // ---- start (SplashScreen, IntroNormal) ----
        named("METHOD_GET_DATA_MENU_FITUR", "api/v3/method/get_menu", setOf("get_menu")) { h.menu(it) }
        named("METHOD_GET_PROMO_FULLSCREEN", "api/v3/method/promo_popup", setOf("get_promo_popup")) { h.promoPopup(it) }
        named("METHOD_GET_INTRO", "api/v3/method/intro") { h.intro(it) }

        // ---- login (LoginActivity, OtpActivity, LoginMadigitalActivity) and PIN (SetPinLock, pinLockApp) ----
        fixed("RestApi.signUser", "api/v3/method/signin_v2_1") { h.signin(it) }
        named("METHOD_SET_PIN_SECURITYT", "api/v3/method/pin_security", setOf("create_pin", "cek_pin", "reset_pin")) { h.pin(it) }

        // ---- main screen and dashboard (MainActivity, FragmentDashboard, AgenFragment, app/LoadData*) ----
        named("METHOD_GET_VERIFY_EMAIL", "api/v3/method/verify_email", setOf("check_status", "request_otp", "verify_otp"), KeyRule.REQUIRED) { h.verifyEmail(it) }
        named("METHOD_GET_DATA_USER", "api/v3/method/data_user") { h.dataUser(it) }
        named("METHOD_GET_CART_USER", "api/v3/cart/count") { h.cartCount(it) }
        named("PENDING_PACKAGE_JOIN", "api/v3/package/pending_join") { h.pendingJoin(it) }
        named("GET_DATA_FLASH_SALE", "api/v3/ppob/flash_sale") { h.flashSale(it) }
        named("METHOD_GET_DATA_PRODUK", "api/v3/belanja/produk") { h.produkBelanja(it) }
        named("METHOD_GET_DATA_HISTORY_TRANSAKSI_ALL_DASHBOARD", "api/v3/ppob/history_all_dashboard") { h.historyDashboard(it) }
        named("METHOD_GET_DATA_BANK", "api/v3/ppob/data_bank") { h.banks(it) }
        named("METHOD_GET_DATA_PREFIX", "api/v3/ppob/data_prefix") { h.prefixes(it) }
        named("METHOD_GET_DATA_PROMO", "api/v3/ppob/data_promo") { h.promos(it) }
        named("METHOD_GET_DATA_BANNER", "api/v3/ppob/welcome_banner") { h.welcomeBanner(it) }
        fixed("RestApi.getBanners", "api/v3/ppob/list_banner_promosi") { h.bannerList(it) }
        named("METHOD_GET_DATA_INBOX", "api/v3/method/inbox") { h.inbox(it) }
        named("METHOD_HANDLE_CART", "api/v3/cart/handle") { h.handleCart(it) }
        fixed("RestApi.getDataCart", "api/v3/cart/get") { h.cartItems(it) }
        named("API_AGEN_DASHBOARD", "api/v3/agen/dashboard") { h.agenDashboard(it) }

        // ---- transactions: price lists, inquiries, PIN, payment, status (checkout and detail screens) ----
        named("METHOD_GET_DATA_HARGA_PRODUK_PREPAID_DIGIFLAZZ", "api/v3/ppob/price_list", setOf("prepaid", "belanja", "pasca")) { x.priceList(it, "prepaid") }
        named("METHOD_GET_DATA_HARGA_PRODUK_PASCA_DIGIFLAZZ", "api/v3/ppob/price_list_pasca") { x.priceList(it, "pasca") }
        named("METHOD_GET_DATA_HARGA_PRODUK_LAINNYA", "api/v3/ppob/price_list_lainnya") { x.priceList(it, "belanja") }
        named("METHOD_VERIFY_PIN", "api/v3/method/verify_pin") { x.verifyPin(it) }
        named("ENDPOINT_DIGIFLAZZ_INQUIRY_PLN", "api/v3/ppob/inquiry_pln") { x.inquiryPln(it) }
        named("METHOD_GET_CEK_DATA_TAGIHAN_PASCA", "api/v3/ppob/inquiry_pasca") { x.inquiryPasca(it) }
        fixed("RestApi.prosesTrxPrepaidKeServer", "api/v3/ppob/proses_trx_prepaid_v2") { x.prepaid(it) }
        fixed("RestApi.prosesTrxProdukLainnyaKeServer", "api/v3/ppob/proses_trx_produk_lainnya") { x.prepaid(it) }
        fixed("RestApi.prosesTrxPascaKeServer", "api/v3/ppob/proses_trx_pasca") { x.pasca(it) }
        named("METHOD_GET_CEK_TRX_PREPAID_DIGIFLAZZ", "api/v3/ppob/status_prepaid") { x.statusPrepaid(it) }
        named("METHOD_GET_CEK_TRX_PRODUK_LAIN", "api/v3/ppob/status_produk_lain") { x.statusPrepaid(it) }
        named("METHOD_GET_CEK_TRX_PASCA_DIGIFLAZZ", "api/v3/ppob/status_pasca") { x.statusPasca(it) }
        named("METHOD_GET_CEK_NAMA_AKUN_BANK", "api/v3/ppob/cek_rekening") { x.checkBankAccount(it) }
        fixed("RestApi.prosesTrxTransferKeServer", "api/v3/ppob/proses_transfer_bank") { x.transferBank(it) }
        named("METHOD_GET_RECENT_TRANSFER_BANK", "api/v3/ppob/recent_transfer_bank") { x.recentTransfers(it) }
        named("METHOD_GET_CEK_TRX_TRANSFER_BANK", "api/v3/ppob/status_transfer_bank") { x.statusTransferBank(it) }
        named("METHOD_GET_DATA_PEMBAYARAN_BANK", "api/v3/deposit/metode") { x.depositMethods(it) }
        named("METHOD_GET_CEK_NAMA_AKUN_BANK_ADMIN", "api/v3/deposit/rekening_admin") { x.depositAccount(it) }
        fixed("RestApi.prosesTrxDepositKeServer", "api/v3/ppob/proses_deposit_v2") { x.deposit(it) }
        named("METHOD_GET_CEK_TRX_DEPOSIT", "api/v3/deposit/status") { x.statusDeposit(it) }
        named("METHOD_GET_CEK_NAMA_AKUN", "api/v3/deposit/cek_member") { x.checkMember(it) }
        named("METHOD_GET_DATA_DOWNLINE", "api/v3/member/downline") { x.downlines(it) }
        fixed("RestApi.prosesTrxTransferDepositKeServer", "api/v3/ppob/proses_transfer_deposit") { x.transferDeposit(it) }
        named("METHOD_GET_CEK_TRX_TRANSFER_DEPOSIT", "api/v3/deposit/status_transfer") { x.statusTransferDeposit(it) }

        // ---- histories: only the caller's own transactions ----
        named("METHOD_GET_DATA_HISTORY_TRANSAKSI_PREPAID", "api/v3/history/prepaid") { x.history(it, setOf("prepaid", "lainnya")) }
        named("METHOD_GET_DATA_HISTORY_TRANSAKSI_PASCA", "api/v3/history/pasca") { x.history(it, setOf("pasca")) }
        named("METHOD_GET_DATA_HISTORY_TRANSAKSI_BANK", "api/v3/history/transfer_bank") { x.history(it, setOf("transfer")) }
        named("METHOD_GET_DATA_HISTORY_TRANSAKSI_DEPOSIT", "api/v3/history/deposit") { x.history(it, setOf("deposit")) }
        named("METHOD_GET_DATA_HISTORY_TRANSAKSI_TRANSFER_DEPOSIT", "api/v3/history/transfer_deposit") { x.history(it, setOf("transfer_deposit")) }
        named("METHOD_GET_DATA_HISTORY_TRANSAKSI_ALL", "api/v3/history/all") { x.history(it, null, errorAsBoolean = true) }
        named("METHOD_GET_DATA_HISTORY_MUTASI_SALDO", "api/v3/history/mutasi_saldo") { x.mutasi(it) }

        // ---- hotspot (HotspotActivity, LoginHotspotActivity): BACKEND_URL + "rec_redeem" / "login_voucher" ----
        val hs = Hotspot(stub.store)
        named("METHOD_GET_DATA_PAKET_INTERNET", "api/v3/hotspot/paket") { hs.packages(it) }
        fixed("BACKEND_URL + rec_redeem", "rec_redeem") { hs.buy(it) }
        fixed("BACKEND_URL + login_voucher", "login_voucher") { hs.loginVoucher(it) }

        // ---- sign-up and passwords (SignupActivity, AddDownlineActivity, ResetPasswordActivity, UpdatePasswordActivity) ----
        val hl = HandlersLogin(stub.store)
        fixed("RestApi.signUpUser", "api/v3/method/signup_v2") { hl.signup(it) }
        named("METHOD_REQUEST_OTP", "api/v3/method/request_otp", setOf("request_otp", "update_password")) { hl.resetPassword(it) }
        named("METHOD_VERIFY_PASSWORD", "api/v3/method/verify_password", setOf("verifypasswordlama", "update_password")) { hl.updatePassword(it) }

        // ---- KYC form (FormKyc): its region lists; the submission is METHOD_POST_KYC below (HandlersMisc) ----
        val kyc = HandlersKyc(stub.store)
        fixed("FormKyc region lists (BACKEND_URL + api/v3/data_indonesia_json/...)", "api/v3/data_indonesia_json", prefix = true) { kyc.regions(it) }

        // ---- outside services the app calls by a fixed address ----
        // FragmentDashboard: https://api.aladhan.com/v1/timings?latitude=..&longitude=..&method=20
        fixed("prayer times (api.aladhan.com)", "v1/timings", prefix = true) { Prayer.timings(it) }

        // LinkReferralActivity: https://api.qrserver.com/v1/create-qr-code/?size=WxH&data=..
        fixed("QR image (api.qrserver.com)", "v1/create-qr-code", prefix = true) { QrImages.qrserver(it) }
        // TransferInstructionActivity: https://chart.googleapis.com/chart?cht=qr&chs=300x300&chl=..
        fixed("QR image (chart.googleapis.com)", "chart") { QrImages.chart(it) }

        // FirebaseRemoteConfig (stand-in) fetchAndActivate: ppob.remoteconfig.url, answered from the
        // data's remote_config section (state that a test may change)
        fixed("Firebase Remote Config fetch", "remote_config") { c ->
            Reply.json(jsonOf("entries" to Handlers.withBase(stub.store.data.getAsJsonObject("remote_config") ?: com.google.gson.JsonObject(), c.base)))
        }

        // HotspotActivity: the hotspot router's pages http://hotspot.example/login?user=..&password=.. and /status2.html
        fixed("hotspot router login", "login") { hs.routerLogin(it) }
        fixed("hotspot router status", "status2.html") { hs.routerStatus(it) }
        // StatusLogoutWifi: http://hotspot.example/logout?user=..&password=..
        fixed("hotspot router logout", "logout") { hs.routerLogout(it) }

        // ---- other jobs (HandlersMisc.kt): network views, upgrade photos, flights, web pages ----
        val misc = HandlersMisc(stub.store)
        named("API_DOWNLINE_LIST", "api/v3/agen/downline_list") { misc.downlineList(it) }
        named("METHOD_GET_BINARY_TREE", "api/v3/method/get_binary_tree") { misc.binaryTree(it) }
        named("METHOD_POST_KYC", "api/v3/method/post_kyc") { misc.postKyc(it) }
        named("API_PESAWAT_MASKAPAI", "api/v3/pesawat/maskapai") { misc.airlines(it) }
        named("API_PESAWAT_BANDARA", "api/v3/pesawat/bandara") { misc.airports(it) }
        named("API_PESAWAT_SEARCH_RESULT", "api/v3/pesawat/search_result") { misc.searchFlights(it) }
        // PassengerFormActivity: https://booking.example/api/api_pesawat_book (Config.FLIGHT_BOOKING_URL)
        fixed("flight booking", "api/api_pesawat_book") { misc.bookFlight(it) }
        named("LINK_WEBVIEW_PAGES", "pages/view") { misc.page(it) }
        fixed("complaint chat (BACKEND_URL + chat/)", "chat", prefix = true) { misc.chat(it) }
        fixed("Omni payment codes (menu link)", "omni") { misc.omni(it) }
        fixed("info pages (menu, welcome banner)", "info", prefix = true) { misc.info(it) }

        // ---- the member's own screens off the dashboard and the agent tab (HandlersDashboard.kt) ----
        HandlersDashboard(stub).addRoutes(t)

        // ---- favourites, "Lainnya" products, bonus per level, shop orders and product pages (HandlersTrx.kt) ----
        HandlersTrx(stub).addRoutes(t)

        return t
    }
}
