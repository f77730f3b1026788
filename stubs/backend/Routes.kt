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
        val h = Handlers(stub.store)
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
        named("API_AGEN_DASHBOARD", "api/v3/agen/dashboard") { h.agenDashboard(it) }

        // ---- outside services the app calls by a fixed address ----
        // FragmentDashboard: https://api.aladhan.com/v1/timings?latitude=..&longitude=..&method=20
        fixed("prayer times (api.aladhan.com)", "v1/timings", prefix = true) { Prayer.timings(it) }

        return t
    }
}
