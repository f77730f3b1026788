/*
 * STAND-IN for the app's own server (not part of the app): the answers to the start, login, PIN
 * and dashboard calls. Each answer has the fields and types that the app's parsing code reads;
 * each refusal has the fields that the app's error branch reads.
 */
package stub.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Handlers(val store: Store) {


    // ------------------------------------------------------------------ start

    /** SplashScreen.dataFitur: {cmd:get_menu, accesstoken} → the whole answer is kept as data_fitur_json. */
    fun menu(c: Call): Reply =
        Reply.json(jsonOf("error" to "false", "menu_section" to withBase(store.array("menu_section"), c.base)))

    /** SplashScreen.cekPromoFullscreen: {cmd:get_promo_popup, accesstoken} → status, data[].image_url */
    fun promoPopup(c: Call): Reply {
        store.memberByToken(c.str("accesstoken"))
            ?: return Reply.json(jsonOf("status" to "error", "message" to sessionExpired))
        return Reply.json(jsonOf("status" to "success", "data" to withBase(store.array("promo_popup"), c.base)))
    }

    /** IntroNormal: GET → error "false", data[].title/description/image_url */
    fun intro(c: Call): Reply =
        Reply.json(jsonOf("error" to "false", "data" to withBase(store.array("intros"), c.base)))

    // ------------------------------------------------------------------ login

    /**
     * RestApi.signUser (UserSignInfo: fcm_id, username, password, clientId, kode_otp, action):
     * get_otp checks the phone and password and sends a code; signin checks them again with the
     * code and issues a token; sso_login checks the member's Portalku password and issues a token.
     * Answer: ResponseUserSignInInfo {error, error_code, accessToken, accountId, error_description, account[]}.
     */
    fun signin(c: Call): Reply {
        fun refuse(code: Int, msg: String) = Reply.json(jsonOf(
            "error" to true, "error_code" to code, "error_description" to msg, "account" to JsonArray()))
        val username = c.str("username")
        val password = c.str("password")
        when (val action = c.str("action")) {
            "get_otp", "signin" -> {
                val m = store.memberByUsername(username) ?: return refuse(1, "Nomor handphone belum terdaftar!")
                if (password != m.password) return refuse(2, "Password yang Anda masukkan salah!")
                if (action == "get_otp") {
                    store.issueCode(m.username, "signin", "OTP login")
                    return Reply.json(jsonOf("error" to false, "error_code" to 0,
                        "error_description" to "Kode OTP telah dikirim ke Email Anda.",
                        "account" to listOf(jsonOf("username" to m.username))))
                }
                store.checkCode(m.username, "signin", c.str("kode_otp"))?.let { return refuse(3, it) }
                return signedIn(m, c)
            }
            "sso_login" -> {
                val m = store.memberByUsername(username) ?: return refuse(1, "Akun Portalku tidak terdaftar!")
                if (m.sso_password.isNullOrEmpty() || password != m.sso_password) {
                    return refuse(2, "Nomor HP atau password Portalku salah!")
                }
                return signedIn(m, c)
            }
            else -> return refuse(9, "Permintaan tidak dikenal.")
        }
    }

    private fun signedIn(m: Member, c: Call): Reply {
        val token = store.issueToken(m)
        println("[backend] ${m.username} masuk, token berlaku ${store.tokenTtlMillis / 60_000} menit")
        return Reply.json(jsonOf(
            "error" to false, "error_code" to 0, "error_description" to "Login berhasil",
            "accessToken" to token, "accountId" to m.id,
            "account" to listOf(jsonOf(
                "username" to m.username, "fullname" to m.fullname, "email" to m.email,
                "referral_id" to m.referral_id, "points" to m.poin.toString(), "masteradmin" to m.masteradmin))
        ))
    }

    /**
     * SetPinLock / pinLockApp: {cmd: create_pin|cek_pin|reset_pin, pin, accesstoken}
     * → error "true"|"false", message, pintrx (the PIN confirmed; "true" after a reset).
     */
    fun pin(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to "true", "message" to msg))
        val m = store.memberByToken(c.str("accesstoken")) ?: return refuse(sessionExpired)
        val pin = c.str("pin") ?: ""
        return when (c.str("cmd")) {
            "create_pin" -> {
                if (!pin.matches(Regex("[0-9]{6}"))) return refuse("PIN harus 6 digit angka.")
                m.pin = pin
                Reply.json(jsonOf("error" to "false", "message" to "PIN berhasil disimpan.", "pintrx" to pin))
            }
            "cek_pin" -> {
                val own = m.pin ?: return refuse("Anda belum membuat PIN aplikasi.")
                if (pin != own) return refuse("PIN yang Anda masukkan salah!")
                Reply.json(jsonOf("error" to "false", "message" to "PIN benar.", "pintrx" to own))
            }
            "reset_pin" -> {
                val fresh = "%06d".format(store.random.nextInt(1_000_000))
                m.pin = fresh
                println("[backend] PIN baru untuk ${m.username} (dikirim via WhatsApp dan email): $fresh")
                Reply.json(jsonOf("error" to "false", "message" to "PIN baru telah dikirim.", "pintrx" to "true"))
            }
            else -> refuse("Permintaan tidak dikenal.")
        }
    }

    // ------------------------------------------------------------------ main screen

    /**
     * MainActivity.checkEmailVerification {cmd:check_status} → error "false", is_verified, email;
     * ForceVerifyEmailActivity {cmd:request_otp|verify_otp, email, otp} → error, message.
     */
    fun verifyEmail(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to "true", "message" to msg))
        val m = store.memberByToken(c.str("accesstoken")) ?: return refuse(sessionExpired)
        return when (c.str("cmd")) {
            "check_status" -> Reply.json(jsonOf("error" to "false", "is_verified" to m.email_verified, "email" to m.email))
            "request_otp" -> {
                val email = c.str("email")?.trim() ?: ""
                if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) return refuse("Alamat email tidak valid.")
                store.issueCode(email, "email:${m.id}", "OTP verifikasi email")
                Reply.json(jsonOf("error" to "false", "message" to "Kode OTP telah dikirim ke $email"))
            }
            "verify_otp" -> {
                val email = c.str("email")?.trim() ?: ""
                store.checkCode(email, "email:${m.id}", c.str("otp"))?.let { return refuse(it) }
                m.email = email
                m.email_verified = "1"
                Reply.json(jsonOf("error" to "false", "message" to "Email berhasil diverifikasi."))
            }
            else -> refuse("Permintaan tidak dikenal.")
        }
    }

    /**
     * app/LoadDataUser, LoadDataUsers, AgenFragment: {token_fcm, username, accesstoken, password}
     * → the member's profile, balances and the company settings; error "true" when the session is gone.
     */
    fun dataUser(c: Call): Reply {
        val m = store.memberByToken(c.str("accesstoken"))
            ?: return Reply.json(jsonOf("error" to "true", "message" to sessionExpired))
        c.str("token_fcm")?.let { m.token_fcm = it }
        val o = JsonObject()
        o.addProperty("error", "false")
        // company settings first, the member's own fields over them
        for ((k, v) in store.company.entrySet()) o.add(k, withBase(v, c.base))
        val own = jsonOf(
            "saldo" to m.saldo, "bonus" to m.bonus, "poin" to m.poin,
            "status" to m.status, "fullname" to m.fullname, "username" to m.username,
            "foto_profile" to m.foto_profile, "address" to m.address, "email" to m.email,
            "status_lock" to if (m.pin == null) "no" else "yes",
            "total_downline" to store.downlines(m).size.toString(),
            "masteradmin" to m.masteradmin, "level_user" to m.level_user, "upgrade" to m.upgrade,
            "package_id" to m.package_id, "nama_konter" to m.nama_konter, "referral_id" to m.referral_id,
            "bisasetinglabadownline" to m.bisasetinglabadownline,
            "id_lokasi_rajaongkir" to m.id_lokasi_rajaongkir, "label_lokasi_rajaongkir" to m.label_lokasi_rajaongkir,
            "jumlah_inbox" to m.inbox.count { Store.str(it.get("status")) == "0" }.toString()
        )
        for ((k, v) in own.entrySet()) o.add(k, withBase(v, c.base))
        return Reply.json(o)
    }

    /** Cart badge: {token_fcm, username, accesstoken, password} → error, jumlah_cart */
    fun cartCount(c: Call): Reply {
        val m = store.memberByToken(c.str("accesstoken"))
            ?: return Reply.json(jsonOf("error" to "true", "message" to sessionExpired))
        val count = m.cart.sumOf { it.get("qty")?.asInt ?: 1 }
        return Reply.json(jsonOf("error" to "false", "jumlah_cart" to count.toString()))
    }

    /** MainInbox: {accesstoken} → error, data_inbox[] {id, judul, pesan, tanggal, status, type} of the caller */
    fun inbox(c: Call): Reply {
        val m = store.memberByToken(c.str("accesstoken"))
            ?: return Reply.json(jsonOf("error" to "true", "message" to sessionExpired))
        return Reply.json(jsonOf("error" to "false", "data_inbox" to withBase(JsonArray().also { a -> m.inbox.forEach { a.add(it) } }, c.base)))
    }

    private fun produk(id: String?): JsonObject? =
        store.array("produk_belanja").map { it.asJsonObject }.firstOrNull { it.get("product_id").asString == id }

    /**
     * METHOD_HANDLE_CART (form fields user_id, product_id, action add / update_plus / update_mins /
     * delete, token) → status "success" | "error", message. Stock is respected.
     */
    fun handleCart(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("status" to "error", "message" to msg))
        val m = store.memberByToken(c.str("token") ?: c.str("accesstoken")) ?: return refuse(sessionExpired)
        val id = c.str("product_id")
        val p = produk(id) ?: return refuse("Produk tidak ditemukan.")
        val stock = p.get("total_stock").asInt
        val line = m.cart.firstOrNull { it.get("product_id").asString == id }
        val qty = line?.get("qty")?.asInt ?: 0
        when (c.str("action")) {
            "add", "update_plus" -> {
                if (qty + 1 > stock) return refuse("Stok ${p.get("product_name").asString} tidak mencukupi.")
                if (line == null) m.cart.add(jsonOf("product_id" to id, "qty" to 1)) else line.addProperty("qty", qty + 1)
            }
            "update_mins" -> {
                if (line == null) return refuse("Produk tidak ada di keranjang.")
                if (qty <= 1) m.cart.remove(line) else line.addProperty("qty", qty - 1)
            }
            "delete" -> {
                if (line == null) return refuse("Produk tidak ada di keranjang.")
                m.cart.remove(line)
            }
            else -> return refuse("Aksi tidak dikenal.")
        }
        return Reply.json(jsonOf("status" to "success", "message" to "Keranjang diperbarui."))
    }

    /** RestApi.getDataCart (CartPayload{username = the member's account id}) → success, data[] CartItemRemote */
    fun cartItems(c: Call): Reply {
        val m = store.memberById(c.str("username")) ?: store.memberByToken(c.str("accesstoken"))
            ?: return Reply.json(jsonOf("success" to false, "data" to JsonArray()))
        val list = m.cart.mapNotNull { line ->
            val p = produk(line.get("product_id").asString) ?: return@mapNotNull null
            val price = p.get("price").asInt
            val markup = p.get("markup")?.asInt ?: 0
            jsonOf("product_id" to p.get("product_id").asString, "product_name" to p.get("product_name").asString,
                "product_image" to withBase(p.getAsJsonArray("images")?.firstOrNull() ?: JsonPrimitive(""), c.base),
                "price" to price, "price_plus_markup" to price + markup, "laba" to (p.get("laba")?.asInt ?: 0),
                "markup" to markup, "qty" to line.get("qty").asInt, "discount" to (p.get("discount")?.asInt ?: 0),
                "stock" to p.get("total_stock").asInt, "total_ongkir" to 0)
        }
        return Reply.json(jsonOf("success" to true, "data" to list))
    }

    /** FragmentDashboard / AgenFragment: {accountId} → success, data{ref_id, package_id, total_amount, bank_*} */
    fun pendingJoin(c: Call): Reply {
        val id = c.str("accountId")
        val j = store.joins.lastOrNull { it.member == id && it.status == "pending" && store.memberById(id) != null }
            ?: return Reply.json(jsonOf("success" to false, "message" to "Tidak ada transaksi tertunda."))
        return Reply.json(jsonOf("success" to true, "data" to jsonOf(
            "ref_id" to j.ref_id, "package_id" to j.package_id, "total_amount" to j.total_amount,
            "bank_name" to j.bank_name, "bank_number" to j.bank_number, "bank_holder" to j.bank_holder)))
    }

    /** FragmentDashboard: GET → status "success", server_time, data[] (end_time "yyyy-MM-dd HH:mm:ss"). */
    fun flashSale(c: Call): Reply {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val now = store.now()
        val list = JsonArray()
        for (e in store.array("flash_sale")) {
            val o = withBase(e, c.base).asJsonObject.deepCopy()
            val end = flashEnd(o)
            if (end <= now) continue
            val quota = o.get("quota")?.asInt ?: 0
            val sold = o.get("sold")?.asInt ?: 0
            if (quota in 1..sold) continue
            o.remove("hours_left")
            o.addProperty("end_time", fmt.format(Date(end)))
            o.addProperty("sold_percent", if (quota > 0) sold * 100 / quota else 0)
            list.add(o)
        }
        return Reply.json(jsonOf("status" to "success", "server_time" to fmt.format(Date(now)), "data" to list))
    }

    private val flashEnds = HashMap<String, Long>()

    /** a seed gives hours_left: the sale ends that many hours after the stand-in started */
    private fun flashEnd(o: JsonObject): Long = flashEnds.getOrPut(o.get("id")?.asString ?: "") {
        System.currentTimeMillis() + ((o.get("hours_left")?.asDouble ?: 6.0) * 3_600_000L).toLong()
    }

    /** FragmentDashboard / FormOrderProdukBelanja: {search?} → data[] of shop products (model.Produk). */
    fun produkBelanja(c: Call): Reply {
        val q = c.str("search")?.trim() ?: ""
        val list = JsonArray()
        for (e in withBase(store.array("produk_belanja"), c.base).asJsonArray) {
            val o = e.asJsonObject
            val name = o.get("product_name")?.asString ?: ""
            val sku = o.get("buyer_sku_code")?.asString ?: ""
            if (q.isEmpty() || name.contains(q, true) || sku.contains(q, true)) list.add(o)
        }
        return Reply.json(jsonOf("error" to false, "status" to true, "data" to list))
    }

    /**
     * FragmentDashboard.dataHistoryTrx: {cmd:"prepaid", phone, date_from, date_to (yyyy-MM-dd), accesstoken}
     * → error, history_trx[] of the caller's own transactions of every kind in the range, newest first.
     */
    fun historyDashboard(c: Call): Reply {
        val m = store.memberByToken(c.str("accesstoken"))
            ?: return Reply.json(jsonOf("error" to "true", "message" to sessionExpired))
        val (from, to) = dateRange(c)
        val phone = c.str("phone")?.trim() ?: ""
        val list = store.historyOf(m, null, from, to).filter { phone.isEmpty() || it.customer_no.contains(phone) }
        return Reply.json(jsonOf("error" to "false", "history_trx" to list.map { trxJson(it) }))
    }

    /** date_from / date_to as yyyy-MM-dd, both days included */
    fun dateRange(c: Call): Pair<Long?, Long?> {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val from = c.str("date_from")?.let { runCatching { fmt.parse(it)!!.time }.getOrNull() }
        val to = c.str("date_to")?.let { runCatching { fmt.parse(it)!!.time + 86_400_000L }.getOrNull() }
        return from to to
    }

    fun trxJson(t: Trx): JsonObject {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val o = jsonOf(
            "ref_id" to t.ref_id, "tipe_trx" to t.tipe_trx, "brand" to t.brand,
            "product_name" to t.product_name, "buyer_sku_code" to t.buyer_sku_code,
            "customer_no" to t.customer_no, "customer_name" to t.customer_name,
            "price" to t.price.toString(), "admin" to t.admin.toString(),
            "status" to t.status, "message" to t.message, "rc" to t.rc, "sn" to t.sn,
            "tele" to (Store.str(store.company.get("cstele")) ?: ""),
            "wa" to (Store.str(store.company.get("cswa")) ?: ""),
            "date_trx" to fmt.format(Date(t.time)), "h2h_name" to t.h2h_name,
            "laba_upline" to t.laba_upline.toString(),
            "saldo_awal" to t.saldo_awal.toString(), "saldo_akhir" to t.saldo_akhir.toString()
        )
        for ((k, v) in t.extra.entrySet()) o.add(k, v)
        return o
    }

    /** app/LoadDataBank: {act:"databank"} → data[] {bank_code, name, fee, queue, status} (kept as data_bank_json) */
    fun banks(c: Call): Reply = Reply.json(jsonOf("error" to "false", "data" to store.array("banks")))

    /** app/LoadDataPrefix: {username, accesstoken, password} → data[] {operator, prefix} */
    fun prefixes(c: Call): Reply {
        store.memberByToken(c.str("accesstoken"))
            ?: return Reply.json(jsonOf("error" to "true", "message" to sessionExpired))
        return Reply.json(jsonOf("error" to "false", "data" to store.array("prefixes")))
    }

    /** app/LoadDataPromo: {username, accesstoken, password} → data[] (kept as the "promo" setting) */
    fun promos(c: Call): Reply {
        store.memberByToken(c.str("accesstoken"))
            ?: return Reply.json(jsonOf("error" to "true", "message" to sessionExpired))
        return Reply.json(jsonOf("error" to "false", "data" to withBase(store.array("promos"), c.base)))
    }

    /** dialog/WelcomeDialog: GET → status, cooldown_hours, data[] {image_url, action_type, action_url} */
    fun welcomeBanner(c: Call): Reply {
        val w = store.data.getAsJsonObject("welcome_banner") ?: JsonObject()
        return Reply.json(jsonOf("status" to true,
            "cooldown_hours" to (w.get("cooldown_hours")?.asInt ?: 6),
            "data" to withBase(w.get("data") ?: JsonArray(), c.base)))
    }

    /** RestApi.getBanners: GET → [ {id_iklan, gambar_url, link_url, judul} ] */
    fun bannerList(c: Call): Reply = Reply.json(withBase(store.array("banners"), c.base))

    /**
     * AgenFragment.fetchDataAgen: {user_id} → status, data{profil{level_user, status_upgrade,
     * pangkat_label}, keuangan{saldo_bonus_saat_ini}, target_karir{pangkat_selanjutnya,
     * progress_text, persentase_bar}}; the rank follows the member's number of downlines.
     */
    fun agenDashboard(c: Call): Reply {
        val m = store.memberById(c.str("user_id"))
            ?: return Reply.json(jsonOf("status" to false, "message" to "Data agen tidak ditemukan."))
        val ranks = store.array("ranks").map { it.asJsonObject }.sortedBy { it.get("min_downline").asInt }
        val n = store.downlines(m).size
        val current = ranks.lastOrNull { it.get("min_downline").asInt <= n }
        val next = ranks.firstOrNull { it.get("min_downline").asInt > n }
        val target = if (next != null) {
            val need = next.get("min_downline").asInt
            jsonOf("pangkat_selanjutnya" to next.get("label").asString,
                "progress_text" to "$n dari $need downline aktif",
                "persentase_bar" to n * 100 / need)
        } else {
            jsonOf("pangkat_selanjutnya" to (current?.get("label")?.asString ?: "-"),
                "progress_text" to "Pangkat tertinggi telah tercapai", "persentase_bar" to 100)
        }
        return Reply.json(jsonOf("status" to true, "message" to "OK", "data" to jsonOf(
            "profil" to jsonOf("fullname" to m.fullname, "level_user" to m.level_user,
                "status_upgrade" to m.upgrade, "pangkat_label" to (current?.get("label")?.asString ?: "Agen")),
            "keuangan" to jsonOf("saldo_bonus_saat_ini" to m.bonus, "saldo" to m.saldo),
            "target_karir" to target,
            "total_downline" to n)))
    }

    /** a seed list with the stand-in's own address filled in */
    fun withBaseArr(name: String, c: Call): JsonElement = withBase(store.array(name), c.base)

    fun base(c: Call, s: String): String = s.replace("{base}", c.base)

    companion object {
        /** The data file names the stand-in's own address as "{base}" (pictures it serves). */
        fun withBase(e: JsonElement, base: String): JsonElement = when {
            e.isJsonPrimitive && e.asJsonPrimitive.isString -> JsonPrimitive(e.asString.replace("{base}", base))
            e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(withBase(it, base)) } }
            e.isJsonObject -> JsonObject().also { o -> e.asJsonObject.entrySet().forEach { (k, v) -> o.add(k, withBase(v, base)) } }
            else -> e
        }
    }
}
