/*
 * STAND-IN for the app's own server (not part of the app): the answers to the calls of the
 * logged-in member's own screens that hang off the dashboard and the agent tab: the profile
 * edit, points (reward catalogue, exchange, history), bonus (withdrawal to the balance, ledger),
 * the agent network screens, the package purchase, the master agent's and the admin's settings,
 * and the shop's checkout (shipping options, payment, order detail, parcel tracking, downloads). Each answer has the
 * fields and types that the app's parsing code reads; each refusal the fields its error branch reads.
 * Its routes are added to the table of Routes.kt by `addRoutes`.
 */
package stub.backend

import com.google.gson.JsonObject
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

class HandlersDashboard(private val stub: BackendStub) {
    private val store = stub.store
    private val h get() = stub.trx.h
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val day = 86_400_000L

    /** One change of a member's points. */
    class Poin(val member: String, val id: Long, val jenis: String, val jumlah: Long, val keterangan: String, val time: Long)

    /** One change of a member's bonus balance. */
    class Bonus(val member: String, val id: String, val tipe: String, val nominal: Long, val keterangan: String, val time: Long)

    private val poin = mutableListOf<Poin>()
    private val bonus = mutableListOf<Bonus>()
    private val katalog = store.array("katalog_hadiah").map { it.asJsonObject.deepCopy() }
    /** markup per "category|type" that a master agent set for the downlines, by the master agent's id */
    private val markups = HashMap<String, MutableMap<String, Long>>()
    private val config get() = store.array("server_config").map { it.asJsonObject }
    private val bonusTim = store.data.getAsJsonObject("bonus_tim") ?: JsonObject()

    init {
        val today = Store.startOfDay(System.currentTimeMillis())
        fun seedTime(o: JsonObject): Long {
            val hm = (o.get("at")?.asString ?: "09:00").split(":")
            return today - (o.get("days_ago")?.asLong ?: 0L) * day + hm[0].toLong() * 3_600_000L + hm[1].toLong() * 60_000L
        }
        for (e in store.array("poin_history")) {
            val o = e.asJsonObject
            poin.add(Poin(o.get("member").asString, poin.size + 1L, o.get("jenis").asString, o.get("jumlah_poin").asLong,
                o.get("keterangan").asString, seedTime(o)))
        }
        for (e in store.array("bonus_history")) {
            val o = e.asJsonObject
            bonus.add(Bonus(o.get("member").asString, "BNS%04d".format(bonus.size + 1), o.get("tipe").asString,
                o.get("nominal").asLong, o.get("keterangan").asString, seedTime(o)))
        }
    }

    fun addRoutes(t: MutableList<Route>) {
        fun named(name: String, default: String, handler: (Call) -> Reply) {
            val given = AppKeys.endpoint(name)?.trim()?.takeIf { it.isNotEmpty() } ?: default
            t.add(Route(name, given.substringBefore('?').trimStart('/'), emptyMap(), null, KeyRule.IF_SENT, false, handler))
        }
        fun fixed(name: String, path: String, handler: (Call) -> Reply) {
            t.add(Route(name, path, emptyMap(), null, KeyRule.IF_SENT, false, handler))
        }
        named("METHOD_POST_EDIT_PROFILE", "api/v3/method/post_edit_profile") { editProfile(it) }
        named("METHOD_GET_KATALOG_HADIAH", "api/v3/method/get_katalog_hadiah") { katalogHadiah(it) }
        named("METHOD_TUKAR_HADIAH_KATALOG", "api/v3/method/tukar_hadiah_katalog") { tukarHadiah(it) }
        named("METHOD_GET_RIWAYAT_POIN", "api/v3/method/get_riwayat_poin") { riwayatPoin(it) }
        named("METHOD_POST_TUKAR_BONUS", "api/v3/method/post_tukar_bonus") { tukarBonus(it) }
        named("METHOD_GET_DATA_PACKAGE", "api/v3/method/get_data_package") { packages(it) }
        named("METHOD_GET_DATA_PAYMENT", "api/v3/method/get_data_payment") { paymentMethods(it) }
        named("BUY_PACKAGE_JOIN", "api/v3/ppob/buy_package_join") { buyPackage(it) }
        named("CANCEL_PACKAGE_JOIN", "api/v3/ppob/cancel_package_join") { cancelPackage(it) }
        named("API_LEADERBOARD", "api/v3/agen/leaderboard") { leaderboard(it) }
        named("API_MUTASI_BONUS", "api/v3/agen/mutasi_bonus") { mutasiBonus(it) }
        named("API_RIWAYAT_UPGRADE", "api/v3/agen/riwayat_upgrade") { riwayatUpgrade(it) }
        named("API_RINGKASAN_TIM", "api/v3/agen/ringkasan_tim") { ringkasanTim(it) }
        named("API_RINGKASAN_TRX", "api/v3/agen/ringkasan_trx") { ringkasanTrx(it) }
        named("API_TRANSAKSI_TIM", "api/v3/agen/transaksi_tim") { transaksiTim(it) }
        named("METHOD_GET_DATA_EDIT_MARKUP", "api/v3/method/get_data_edit_markup") { markupList(it) }
        named("METHOD_POST_EDIT_MARKUP_DOWNLINE", "api/v3/method/post_edit_markup_downline") { markupSave(it) }
        named("METHOD_GET_DATA_CONFIG", "api/v3/method/get_data_config") { configList(it) }
        named("METHOD_POST_EDIT_CONFIG", "api/v3/method/post_edit_config") { configSave(it) }
        named("METHOD_GET_DATA_TRANSAKSI", "api/v3/method/get_data_transaksi") { laporan(it) }
        named("METHOD_GET_DETAIL_DATA_DOWNLINE", "api/v3/method/get_detail_data_downline") { detailDownline(it) }
        named("METHOD_GET_DATA_HISTORY_TRANSAKSI_PREPAID_DOWNLINE", "api/v3/method/get_data_history_transaksi_prepaid_downline") { historyDownline(it) }
        named("METHOD_GET_SHIPPING_OPTION", "api/v3/method/get_shipping_option") { shippingOptions(it) }
        named("METHOD_POST_CHECKOUT_BELANJA", "api/v3/method/post_checkout_belanja") { checkout(it) }
        named("METHOD_GET_DETAIL_HISTORY", "api/v3/method/get_detail_history") { orderDetail(it) }
        fixed("RestApi.getDataTracking", "api/v3/rajaongkir/tracking") { tracking(it) }
        named("DOWNLOAD_PRODUK_VIRTUAL", "api/v3/belanja/download_produk_virtual") { download(it) }
        named("METHOD_POST_NEW_SESSION", "api/v3/method/post_new_session") { webSession(it) }
        named("LINK_WEBVIEW_INBOX", "pages/inbox") { inboxPage(it) }
        named("METHOD_POST_SEARCH_DATA_DESTINATION_RAJA_ONGKIR", "api/v3/method/post_search_data_destination_raja_ongkir") { destinations(it) }
    }

    private fun rp(v: Long) = "Rp" + NumberFormat.getInstance(Locale("id", "ID")).format(v)

    // ------------------------------------------------------------------ profile

    /**
     * postDataEditProfile {username, accesstoken, password, fullname, email, foto (base64 JPEG or
     * "null"), label_lokasi_rajaongkir, id_lokasi_rajaongkir, address} → error "false", message,
     * foto_profile (the file name of the new photo under LINK_FOTO_PROFILE).
     */
    fun editProfile(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to "true", "message" to msg))
        val m = store.memberByToken(c.str("accesstoken")) ?: return refuse(sessionExpired)
        val fullname = c.str("fullname")?.trim() ?: ""
        if (fullname.isEmpty()) return refuse("Nama lengkap wajib diisi.")
        val email = c.str("email")?.trim()
        if (!email.isNullOrEmpty() && !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) return refuse("Alamat email tidak valid.")
        var foto = "null"
        val given = c.str("foto")?.trim() ?: "null"
        if (given != "null" && given != "no_image" && given.isNotEmpty()) {
            val bytes = try { Base64.getMimeDecoder().decode(given) } catch (e: IllegalArgumentException) { null }
            if (bytes == null || bytes.size < 3 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) {
                return refuse("Foto profil harus berupa gambar JPEG.")
            }
            foto = "${m.id}_${store.now()}.jpg"
            m.foto_profile = foto
        }
        m.fullname = fullname
        if (!email.isNullOrEmpty()) m.email = email
        c.str("address")?.let { m.address = it.trim() }
        c.str("id_lokasi_rajaongkir")?.takeIf { it != "null" }?.let { m.id_lokasi_rajaongkir = it }
        c.str("label_lokasi_rajaongkir")?.takeIf { it != "null" }?.let { m.label_lokasi_rajaongkir = it }
        return Reply.json(jsonOf("error" to "false", "message" to "Profil berhasil diperbarui.", "foto_profile" to foto))
    }

    /**
     * ListDataDestinationRajaOngkir {cmd:"search", keyword, accesstoken} → error (Boolean),
     * data_destination[] {id, label, subdistrict_name, district_name, city_name, province_name,
     * zip_code} whose names hold the keyword (all for an empty one).
     */
    fun destinations(c: Call): Reply {
        store.memberByToken(c.str("accesstoken"))
            ?: return Reply.json(jsonOf("error" to true, "message" to sessionExpired))
        val q = c.str("keyword")?.trim()?.lowercase() ?: ""
        val list = store.array("destinations").map { it.asJsonObject }.filter { d ->
            q.isEmpty() || listOf("label", "subdistrict_name", "district_name", "city_name", "province_name")
                .any { d.get(it).asString.lowercase().contains(q) }
        }
        return Reply.json(jsonOf("error" to false, "data_destination" to list))
    }

    // ------------------------------------------------------------------ points

    /** KatalogHadiahActivity {accesstoken} → error (Boolean), data[] {id, nama_hadiah, deskripsi, poin_dibutuhkan, gambar_url, stok} */
    fun katalogHadiah(c: Call): Reply {
        store.memberByToken(c.str("accesstoken"))
            ?: return Reply.json(jsonOf("error" to true, "keterangan" to sessionExpired))
        return Reply.json(jsonOf("error" to false, "data" to katalog.map { Handlers.withBase(it, c.base) }))
    }

    /**
     * KatalogHadiahActivity {accesstoken, id_hadiah, alamat_pengiriman} → error (Boolean), keterangan.
     * Takes the points, one piece of stock, and writes the exchange to the points history.
     */
    fun tukarHadiah(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to true, "keterangan" to msg))
        val m = store.memberByToken(c.str("accesstoken")) ?: return refuse(sessionExpired)
        val g = katalog.firstOrNull { it.get("id").asString == c.str("id_hadiah") } ?: return refuse("Hadiah tidak ditemukan.")
        val nama = g.get("nama_hadiah").asString
        val need = g.get("poin_dibutuhkan").asLong
        val stok = g.get("stok").asInt
        val alamat = c.str("alamat_pengiriman")?.trim() ?: ""
        if (alamat.isEmpty()) return refuse("Alamat pengiriman wajib diisi.")
        if (stok <= 0) return refuse("Stok $nama sudah habis.")
        if (m.poin < need) return refuse("Poin Anda tidak mencukupi. Poin Anda ${m.poin}, dibutuhkan $need.")
        m.poin -= need
        g.addProperty("stok", stok - 1)
        poin.add(Poin(m.id, poin.size + 1L, "keluar", need, "Tukar hadiah $nama", store.now()))
        println("[backend] ${m.username} menukar $need poin dengan $nama, dikirim ke: $alamat")
        return Reply.json(jsonOf("error" to false,
            "keterangan" to "Penukaran $nama berhasil! Hadiah akan dikirim ke alamat Anda. Sisa poin ${m.poin}."))
    }

    /** RiwayatPoinActivity {accesstoken, date_from, date_to} → error (Boolean), data[] {id, jenis, jumlah_poin, keterangan, tanggal} */
    fun riwayatPoin(c: Call): Reply {
        val m = store.memberByToken(c.str("accesstoken"))
            ?: return Reply.json(jsonOf("error" to true, "keterangan" to sessionExpired))
        val (from, to) = h.dateRange(c)
        val list = poin.filter { it.member == m.id && (from == null || it.time >= from) && (to == null || it.time < to) }
            .sortedByDescending { it.time }
            .map { jsonOf("id" to it.id.toString(), "jenis" to it.jenis, "jumlah_poin" to it.jumlah,
                "keterangan" to it.keterangan, "tanggal" to stamp.format(Date(it.time))) }
        return Reply.json(jsonOf("error" to false, "data" to list))
    }

    // ------------------------------------------------------------------ bonus

    /**
     * postTukarBonus {username, accesstoken, password} → error "false"|"true", keterangan. Moves the
     * whole bonus balance to the main balance: a statement line, a credit in the transfer-deposit
     * history, and a debit in the bonus ledger.
     */
    fun tukarBonus(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to "true", "keterangan" to msg))
        val m = store.memberByToken(c.str("accesstoken")) ?: return refuse(sessionExpired)
        if (m.bonus <= 0) return refuse("Bonus Anda belum tersedia untuk ditarik.")
        val amount = m.bonus
        val ref = store.newRefId("BNS")
        val t = Trx().apply {
            tipe_trx = "transfer_deposit"; ref_id = ref; brand = "Bonus"; product_name = "Tarik Bonus"
            customer_no = m.username; customer_name = m.fullname; price = amount; status = "Sukses"
            message = "Bonus ${rp(amount)} berhasil dipindahkan ke saldo utama."
            extra = jsonOf("type_trf" to "credit", "keterangan" to "Tarik bonus")
        }
        t.saldo_awal = m.saldo
        store.credit(m, amount, "Tarik bonus ke saldo utama", ref, "bonus")
        t.saldo_akhir = m.saldo
        store.record(m, t)
        m.bonus = 0
        bonus.add(Bonus(m.id, ref, "keluar", amount, "Tarik bonus ke saldo utama", store.now()))
        return Reply.json(jsonOf("error" to "false", "keterangan" to t.message))
    }

    // ------------------------------------------------------------------ network

    // ------------------------------------------------------------------ package join (agent package purchase)

    /** PackageSelectionActivity: GET → success, data[] {id, name, price, description, features ("|"), theme, is_best_value} */
    fun packages(c: Call): Reply = Reply.json(jsonOf("success" to true, "data" to store.array("packages")))

    /** PaymentActivity {accesstoken} → success, data[] {id, bank_name, bank_number, bank_holder, image_url, fee, type_fee, mode} */
    fun paymentMethods(c: Call): Reply {
        store.memberByToken(c.str("accesstoken"))
            ?: return Reply.json(jsonOf("success" to false, "message" to sessionExpired))
        return Reply.json(jsonOf("success" to true, "data" to Handlers.withBase(store.array("payment_methods"), c.base)))
    }

    /**
     * PaymentActivity {accountId, clientId, username, password, token, amount, package_id, bank_id}
     * with Basic authentication (username:password) → error (Boolean), error_description, or
     * total_transfer (price + the method's fee), bank_name, bank_number, bank_holder, ref_id. The
     * purchase waits for its transfer (PENDING_PACKAGE_JOIN shows it) until it is paid or cancelled.
     */
    fun buyPackage(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to true, "error_description" to msg))
        val m = store.memberByToken(c.str("token")) ?: return refuse(sessionExpired)
        val auth = c.header("Authorization")?.removePrefix("Basic ")?.let {
            try { String(Base64.getDecoder().decode(it), Charsets.UTF_8) } catch (e: IllegalArgumentException) { null }
        }
        if (auth != "${m.username}:${m.password}" || c.str("accountId") != m.id) return refuse("Otorisasi gagal.")
        val pkg = store.array("packages").map { it.asJsonObject }.firstOrNull { it.get("id").asString == c.str("package_id") }
            ?: return refuse("Paket tidak ditemukan.")
        val price = pkg.get("price").asDouble
        if (c.str("amount")?.toDoubleOrNull() != price) return refuse("Nominal paket tidak sesuai.")
        val method = store.array("payment_methods").map { it.asJsonObject }.firstOrNull { it.get("id").asString == c.str("bank_id") }
            ?: return refuse("Metode pembayaran tidak ditemukan.")
        if (store.joins.any { it.member == m.id && it.status == "pending" }) {
            return refuse("Masih ada pembayaran paket yang belum selesai.")
        }
        val fee = method.get("fee").asDouble
        val total = Math.round(price + if (method.get("type_fee").asString == "persen") price * fee / 100 else fee)
        val j = PackageJoin().apply {
            member = m.id; ref_id = store.newRefId("PKG"); package_id = pkg.get("id").asString; total_amount = total
            bank_name = method.get("bank_name").asString
            bank_number = Handlers.withBase(method.get("bank_number"), c.base).asString
            bank_holder = method.get("bank_holder").asString
        }
        store.joins.add(j)
        println("[backend] ${m.username} membeli ${pkg.get("name").asString}: transfer ${rp(total)} ke ${j.bank_name} (${j.ref_id})")
        return Reply.json(jsonOf("error" to false, "total_transfer" to total, "bank_name" to j.bank_name,
            "bank_number" to j.bank_number, "bank_holder" to j.bank_holder, "ref_id" to j.ref_id))
    }

    /** TransferInstructionActivity {ref_id} → success, message: a purchase still waiting for its transfer is cancelled. */
    fun cancelPackage(c: Call): Reply {
        val j = store.joins.firstOrNull { it.ref_id == c.str("ref_id") && it.status == "pending" }
            ?: return Reply.json(jsonOf("success" to false, "message" to "Transaksi tidak ditemukan atau sudah diproses."))
        j.status = "cancel"
        return Reply.json(jsonOf("success" to true, "message" to "Transaksi ${j.ref_id} dibatalkan."))
    }

    // ------------------------------------------------------------------ agent network

    /** the members [level] steps below [m] (1 = direct downlines) */
    private fun level(m: Member, level: Int): List<Member> {
        var xs = listOf(m)
        repeat(level) { xs = xs.flatMap { store.downlines(it) } }
        return xs
    }

    private fun network(m: Member) = (1..3).sumOf { level(m, it).size }

    private fun rank(m: Member): String {
        val n = store.downlines(m).size
        return store.array("ranks").map { it.asJsonObject }.sortedBy { it.get("min_downline").asInt }
            .lastOrNull { it.get("min_downline").asInt <= n }?.get("label")?.asString ?: "Agen"
    }

    /** filter_bulan: "" all time, "yyyy-MM-dd" one day, "yyyy-MM" one month → [from, to) */
    private fun period(f: String?): Pair<Long?, Long?> {
        val s = f?.trim() ?: ""
        if (s.isEmpty()) return null to null
        return try {
            if (s.length == 7) {
                val cal = java.util.Calendar.getInstance()
                cal.time = SimpleDateFormat("yyyy-MM", Locale.US).parse(s)!!
                val from = cal.timeInMillis
                cal.add(java.util.Calendar.MONTH, 1)
                from to cal.timeInMillis
            } else {
                val from = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s)!!.time
                from to from + day
            }
        } catch (e: Exception) {
            null to null
        }
    }

    private fun inPeriod(t: Long, p: Pair<Long?, Long?>) = (p.first == null || t >= p.first!!) && (p.second == null || t < p.second!!)

    private fun trxKinds(jenis: String?) = if (jenis == "transfer") setOf("transfer") else setOf("prepaid", "pasca", "lainnya")

    private fun teamTrx(m: Member, lvl: Int, jenis: String?, p: Pair<Long?, Long?>): List<Pair<Member, Trx>> {
        val kinds = trxKinds(jenis)
        return level(m, lvl).flatMap { d -> store.trx.filter { it.member == d.id && it.tipe_trx in kinds && inPeriod(it.time, p) }.map { d to it } }
            .sortedByDescending { it.second.time }
    }

    private fun listOfNumbers(name: String, default: List<Double>): List<Double> =
        bonusTim.getAsJsonArray(name)?.map { it.asDouble } ?: default

    /** LeaderboardActivity {user_id, limit} → status, data{user_sekarang{peringkat_saya, pesan_motivasi}, list_leaderboard[]} */
    fun leaderboard(c: Call): Reply {
        val me = store.memberById(c.str("user_id")) ?: return Reply.json(jsonOf("status" to false, "message" to "Data agen tidak ditemukan."))
        val limit = c.str("limit")?.toIntOrNull() ?: 50
        val ranked = store.members.map { it to network(it) }.filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<Member, Int>> { it.second }.thenBy { it.first.fullname })
        val mine = ranked.indexOfFirst { it.first.id == me.id } + 1
        val pesan = when {
            mine == 1 -> "Anda di puncak klasemen! Pertahankan."
            mine > 1 -> "Tambah ${ranked[mine - 2].second - ranked[mine - 1].second + 1} anggota lagi untuk naik ke peringkat #${mine - 1}."
            else -> "Ajak anggota pertama Anda untuk masuk papan peringkat."
        }
        val list = ranked.take(limit).mapIndexed { i, (m, n) ->
            val parts = m.fullname.split(" ")
            val samaran = parts.first() + parts.drop(1).joinToString("") { " " + it.take(1) + "*".repeat((it.length - 1).coerceAtLeast(0)) }
            jsonOf("peringkat" to i + 1, "id_member" to m.id, "nama_samaran" to samaran, "foto" to "",
                "pangkat_karir" to rank(m), "total_jaringan" to n)
        }
        return Reply.json(jsonOf("status" to true, "data" to jsonOf(
            "user_sekarang" to jsonOf("peringkat_saya" to mine, "pesan_motivasi" to pesan), "list_leaderboard" to list)))
    }

    /** MutasiBonusActivity {user_id} → status, data{list_mutasi[] {id_mutasi, tanggal, keterangan, nominal, tipe (masuk/keluar)}} */
    fun mutasiBonus(c: Call): Reply {
        val m = store.memberById(c.str("user_id")) ?: return Reply.json(jsonOf("status" to false, "message" to "Data agen tidak ditemukan."))
        val list = bonus.filter { it.member == m.id }.sortedByDescending { it.time }.map {
            jsonOf("id_mutasi" to it.id, "tanggal" to stamp.format(Date(it.time)), "keterangan" to it.keterangan,
                "nominal" to it.nominal, "tipe" to it.tipe)
        }
        return Reply.json(jsonOf("status" to true, "data" to jsonOf("list_mutasi" to list)))
    }

    /** RiwayatUpgradeActivity {user_id} → status, data[] {nama, no_hp, level, paket, tanggal, bonus} (status false, message when none) */
    fun riwayatUpgrade(c: Call): Reply {
        val m = store.memberById(c.str("user_id")) ?: return Reply.json(jsonOf("status" to false, "message" to "Data agen tidak ditemukan."))
        val today = Store.startOfDay(System.currentTimeMillis())
        val list = store.array("upgrade_history").map { it.asJsonObject }.filter { it.get("upline").asString == m.id }
            .mapNotNull { o ->
                val d = store.memberById(o.get("downline").asString) ?: return@mapNotNull null
                val t = today - o.get("days_ago").asLong * day + 10 * 3_600_000L
                t to jsonOf("nama" to d.fullname, "no_hp" to d.username, "level" to o.get("level").asString,
                    "paket" to o.get("paket").asString, "tanggal" to stamp.format(Date(t)), "bonus" to rp(o.get("bonus").asLong))
            }.sortedByDescending { it.first }.map { it.second }
        if (list.isEmpty()) return Reply.json(jsonOf("status" to false, "message" to "Belum ada downline yang upgrade."))
        return Reply.json(jsonOf("status" to true, "data" to list))
    }

    /**
     * RingkasanTimActivity (tab Jaringan) {user_id, filter_bulan} → status, data{ringkasan_keseluruhan
     * {total_anggota, total_bonus}, level_1..3 {jumlah_anggota, isi_ulang (top-ups of that level in
     * the period), estimasi_bonus, persen_bonus}}.
     */
    fun ringkasanTim(c: Call): Reply {
        val m = store.memberById(c.str("user_id")) ?: return Reply.json(jsonOf("status" to false, "message" to "Data agen tidak ditemukan."))
        val p = period(c.str("filter_bulan"))
        val persen = listOfNumbers("persen_isi_ulang", listOf(1.0, 0.5, 0.25))
        val data = JsonObject()
        var anggota = 0
        var total = 0.0
        for (l in 1..3) {
            val members = level(m, l)
            val isiUlang = members.sumOf { d -> store.trx.filter { it.member == d.id && it.tipe_trx == "deposit" && it.status == "Sukses" && inPeriod(it.time, p) }.sumOf { it.price } }
            val est = isiUlang * persen[l - 1] / 100.0
            anggota += members.size
            total += est
            data.add("level_$l", jsonOf("jumlah_anggota" to members.size, "isi_ulang" to isiUlang, "estimasi_bonus" to est,
                "persen_bonus" to "${persen[l - 1]}%"))
        }
        data.add("ringkasan_keseluruhan", jsonOf("total_anggota" to anggota, "total_bonus" to total))
        return Reply.json(jsonOf("status" to true, "data" to data))
    }

    /**
     * RingkasanTimActivity (tabs PPOB / Bank) and RingkasanTransaksiActivity {user_id, filter_bulan,
     * jenis_trx ppob|transfer (default ppob)} → status, data{ringkasan_keseluruhan{total_anggota,
     * total_bonus}, level_1..3 {jumlah_anggota (transactions), isi_ulang (their turnover),
     * estimasi_bonus, persen_bonus (bonus per transaction)}}.
     */
    fun ringkasanTrx(c: Call): Reply {
        val m = store.memberById(c.str("user_id")) ?: return Reply.json(jsonOf("status" to false, "message" to "Data agen tidak ditemukan."))
        val p = period(c.str("filter_bulan"))
        val perTrx = listOfNumbers("bonus_per_trx", listOf(100.0, 50.0, 25.0))
        val data = JsonObject()
        var count = 0
        var total = 0.0
        for (l in 1..3) {
            val xs = teamTrx(m, l, c.str("jenis_trx"), p).filter { it.second.status == "Sukses" }
            val bonusLevel = xs.size * perTrx[l - 1]
            count += xs.size
            total += bonusLevel
            data.add("level_$l", jsonOf("jumlah_anggota" to xs.size, "isi_ulang" to xs.sumOf { it.second.price },
                "estimasi_bonus" to bonusLevel, "persen_bonus" to "${rp(perTrx[l - 1].toLong())}/trx"))
        }
        data.add("ringkasan_keseluruhan", jsonOf("total_anggota" to count, "total_bonus" to total))
        return Reply.json(jsonOf("status" to true, "data" to data))
    }

    /**
     * DaftarTransaksiTimActivity {user_id, level, filter_bulan, jenis_trx, limit, page (from 1)} →
     * status, data{list_transaksi[] {nama_agen, tanggal, produk, tujuan, harga, status}, pagination{has_more}}.
     */
    fun transaksiTim(c: Call): Reply {
        val m = store.memberById(c.str("user_id")) ?: return Reply.json(jsonOf("status" to false, "message" to "Data agen tidak ditemukan."))
        val lvl = (c.str("level")?.toIntOrNull() ?: 1).coerceIn(1, 3)
        val limit = (c.str("limit")?.toIntOrNull() ?: 20).coerceAtLeast(1)
        val page = (c.str("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val all = teamTrx(m, lvl, c.str("jenis_trx"), period(c.str("filter_bulan")))
        val list = all.drop((page - 1) * limit).take(limit).map { (d, t) ->
            jsonOf("nama_agen" to d.fullname, "tanggal" to stamp.format(Date(t.time)), "produk" to t.product_name,
                "tujuan" to t.customer_no, "harga" to rp(t.price), "status" to t.status)
        }
        return Reply.json(jsonOf("status" to true, "data" to jsonOf("list_transaksi" to list,
            "pagination" to jsonOf("page" to page, "has_more" to (page * limit < all.size)))))
    }

    // ------------------------------------------------------------------ master agent and admin settings

    private fun canSetMarkup(m: Member) = m.bisasetinglabadownline == "masteragen"

    /** MyProductCategoryActivity {username, accesstoken, password} → data[] {category, type, markup_amount} */
    fun markupList(c: Call): Reply {
        val m = store.memberByToken(c.str("accesstoken"))
            ?: return Reply.json(jsonOf("error" to true, "message" to sessionExpired, "data" to emptyList<Any>()))
        if (!canSetMarkup(m)) return Reply.json(jsonOf("error" to true, "message" to "Fitur khusus master agen.", "data" to emptyList<Any>()))
        val own = markups[m.id] ?: emptyMap()
        val list = store.array("products_prepaid").map { it.asJsonObject }
            .map { it.get("category").asString to it.get("type").asString }.distinct()
            .map { (cat, type) -> jsonOf("category" to cat, "type" to type, "markup_amount" to (own["$cat|$type"] ?: 0L).toString()) }
        return Reply.json(jsonOf("error" to false, "data" to list))
    }

    /** postDataMarkupProduk {accesstoken, category, type, markup_amount} → error (Boolean), message */
    fun markupSave(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to true, "message" to msg))
        val m = store.memberByToken(c.str("accesstoken")) ?: return refuse(sessionExpired)
        if (!canSetMarkup(m)) return refuse("Fitur khusus master agen.")
        val cat = c.str("category") ?: ""
        val type = c.str("type") ?: ""
        if (store.array("products_prepaid").none { it.asJsonObject.get("category").asString == cat && it.asJsonObject.get("type").asString == type }) {
            return refuse("Kategori produk tidak ditemukan.")
        }
        val max = bonusTim.get("markup_maks")?.asLong ?: 5000L
        val amount = c.str("markup_amount")?.trim()?.toLongOrNull()
        if (amount == null || amount < 0 || amount > max) return refuse("Markup harus angka 0 sampai ${rp(max)}.")
        markups.getOrPut(m.id) { HashMap() }["$cat|$type"] = amount
        return Reply.json(jsonOf("error" to false, "message" to "Markup $cat $type disimpan: ${rp(amount)}."))
    }

    private fun isAdmin(m: Member) = m.masteradmin == "yes"

    /** MyConfigActivity {username, accesstoken, password} → data[] {name, label, value} (the server's settings, admins only) */
    fun configList(c: Call): Reply {
        val m = store.memberByToken(c.str("accesstoken"))
        if (m == null || !isAdmin(m)) return Reply.json(jsonOf("error" to "true", "message" to "Akses ditolak.", "data" to emptyList<Any>()))
        return Reply.json(jsonOf("error" to "false", "data" to config))
    }

    /** postDataConfig {username, accesstoken, password, name, value, label} → error, message */
    fun configSave(c: Call): Reply {
        val m = store.memberByToken(c.str("accesstoken"))
        if (m == null || !isAdmin(m)) return Reply.json(jsonOf("error" to "true", "message" to "Akses ditolak."))
        val item = config.firstOrNull { it.get("name").asString == c.str("name") }
            ?: return Reply.json(jsonOf("error" to "true", "message" to "Pengaturan tidak ditemukan."))
        item.addProperty("value", c.str("value") ?: "")
        return Reply.json(jsonOf("error" to "false", "message" to "Update berhasil."))
    }

    /**
     * DataLaporan (app/LaporanTransaksi) {token_fcm, username, accesstoken, password, date_from,
     * date_to} → error, and the platform's totals in the range (admins only), all as strings.
     */
    fun laporan(c: Call): Reply {
        val m = store.memberByToken(c.str("accesstoken"))
        if (m == null || !isAdmin(m)) return Reply.json(jsonOf("error" to "true", "message" to "Akses ditolak."))
        val (from, to) = h.dateRange(c)
        val xs = store.trx.filter { (from == null || it.time >= from) && (to == null || it.time < to) }
        val ppob = xs.filter { it.tipe_trx in setOf("prepaid", "pasca", "lainnya") }
        val prepaid = ppob.filter { it.tipe_trx != "pasca" }
        val pasca = ppob.filter { it.tipe_trx == "pasca" }
        return Reply.json(jsonOf("error" to "false",
            "total_bonus_harian" to rp(prepaid.filter { it.status == "Sukses" }.sumOf { it.laba_upline }),
            "total_bonus_harian_pasca" to rp(pasca.filter { it.status == "Sukses" }.sumOf { it.laba_upline }),
            "total_member" to store.members.size.toString(),
            "total_saldo_member" to rp(store.members.sumOf { it.saldo }),
            "total_pending" to ppob.count { it.status == "Pending" }.toString(),
            "total_sukses" to ppob.count { it.status == "Sukses" }.toString(),
            "total_gagal" to ppob.count { it.status == "Gagal" }.toString(),
            "total_trx" to ppob.size.toString(),
            "saldo_digiflazz" to rp(store.data.get("saldo_supplier")?.asLong ?: 0L),
            "total_bonus" to rp(store.members.sumOf { it.bonus }),
            "total_trx_pasca" to pasca.size.toString(),
            "total_trx_prepaid" to prepaid.size.toString()))
    }

    // ------------------------------------------------------------------ one downline

    /** the downline [id] of the member of this token, or null (not logged in, or not his downline) */
    private fun ownDownline(c: Call, id: String?): Member? {
        val m = store.memberByToken(c.str("accesstoken")) ?: return null
        return store.memberById(id)?.takeIf { it.upline != null && it.upline == m.referral_id }
    }

    /** DetailDataDownline {upline_id, id_downline, act, accesstoken} → status (HTML), status_count ("1" active), message (HTML) */
    fun detailDownline(c: Call): Reply {
        val d = ownDownline(c, c.str("id_downline"))
            ?: return Reply.json(jsonOf("status" to "<b>Tidak ditemukan</b>", "status_count" to "0",
                "message" to "Data downline tidak ditemukan."))
        val last = store.trx.filter { it.member == d.id }.maxByOrNull { it.time }
        val aktif = d.status == "1" && last != null && last.time >= store.now() - 30 * day
        return Reply.json(jsonOf(
            "status" to if (aktif) "<font color='#2E7D32'><b>Aktif</b></font>" else "<font color='#C62828'><b>Tidak aktif</b></font>",
            "status_count" to if (aktif) "1" else "0",
            "message" to "Saldo: <b>${rp(d.saldo)}</b><br>Transaksi terakhir: " +
                (last?.let { "${it.product_name} (${stamp.format(Date(it.time))})" } ?: "belum ada")))
    }

    /**
     * DetailDataDownline {cmd:"prepaid", date_from, date_to, accountId} (the app sends no token here)
     * → error, history_trx[] of that member's prepaid transactions in the range.
     */
    fun historyDownline(c: Call): Reply {
        val d = store.memberById(c.str("accountId")) ?: return Reply.json(jsonOf("error" to "true", "history_trx" to emptyList<Any>()))
        val (from, to) = h.dateRange(c)
        val list = store.historyOf(d, setOf("prepaid", "lainnya"), from, to).map { h.trxJson(it) }
        return Reply.json(jsonOf("error" to "false", "history_trx" to list))
    }

    // ------------------------------------------------------------------ pages

    /** AdapterListInbox opens LINK_WEBVIEW_INBOX?id=..&accesstoken=.. (browser or LandingPageInbox): the message, now read. */
    fun inboxPage(c: Call): Reply {
        val m = store.memberByToken(c.query["accesstoken"]) ?: return html("<p>$sessionExpired</p>")
        val msg = m.inbox.firstOrNull { Store.str(it.get("id")) == c.query["id"] } ?: return html("<p>Pesan tidak ditemukan.</p>")
        msg.addProperty("status", "1")
        return html("<h3>${Store.str(msg.get("judul"))}</h3><p>${Store.str(msg.get("tanggal"))}</p><p>${Store.str(msg.get("pesan"))}</p>")
    }

    private fun html(body: String) = Reply(200, "<html><body>$body</body></html>".toByteArray(Charsets.UTF_8), "text/html; charset=utf-8")

    // ------------------------------------------------------------------ web login by QR

    /**
     * MainActivity's scanner, on a code longer than 20 characters (app/postDataSession): {username,
     * accesstoken, password, key} → error, message. The web page showing that code is logged in as
     * the member.
     */
    fun webSession(c: Call): Reply {
        val m = store.memberByToken(c.str("accesstoken"))
            ?: return Reply.json(jsonOf("error" to "true", "message" to sessionExpired))
        val key = c.str("key")?.trim() ?: ""
        if (key.length <= 20) return Reply.json(jsonOf("error" to "true", "message" to "Kode login web tidak valid."))
        // the web sessions that members approved, key → member id
        val sessions = store.data.getAsJsonObject("web_sessions") ?: JsonObject().also { store.data.add("web_sessions", it) }
        sessions.addProperty(key, m.id)
        println("[backend] login web disetujui oleh ${m.username}")
        return Reply.json(jsonOf("error" to "false", "message" to "Login web berhasil."))
    }

    // ------------------------------------------------------------------ shop: shipping, checkout, orders

    private fun produk(id: Any?): JsonObject? =
        store.array("produk_belanja").map { it.asJsonObject }.firstOrNull { it.get("product_id").asString == id.toString() }

    /** grams of one piece ("berat" of the product, else 1 kg) */
    private fun berat(p: JsonObject) = p.get("berat")?.asInt ?: 1000

    /** the price of one piece as the checkout counts it: price less the discount, plus markup and profit */
    private fun unitPrice(p: JsonObject): Long {
        val price = p.get("price").asLong
        return price - price * (p.get("discount")?.asLong ?: 0L) / 100 + (p.get("markup")?.asLong ?: 0L) + (p.get("laba")?.asLong ?: 0L)
    }

    private fun isVirtual(p: JsonObject) = p.get("jenis_produk")?.asString == "virtual"

    /** the couriers of the data file, each priced by the kilogram (rounded up) */
    private fun ongkir(kurir: JsonObject, grams: Int): Int = kurir.get("per_kg").asInt * ((grams + 999) / 1000).coerceAtLeast(1)

    private fun kurirList() = store.array("kurir").map { it.asJsonObject }

    /** the orders of the shop, seeds and new ones alike (the same list HistoriTransaksiBelanja reads) */
    private fun orders(): com.google.gson.JsonArray =
        store.data.getAsJsonArray("belanja_orders") ?: com.google.gson.JsonArray().also { store.data.add("belanja_orders", it) }

    private fun orderTime(o: JsonObject): Long {
        o.get("time")?.let { return it.asLong }
        val hm = (o.get("at")?.asString ?: "09:00").split(":")
        return Store.startOfDay(System.currentTimeMillis()) - (o.get("days_ago")?.asLong ?: 0L) * day +
            hm[0].toLong() * 3_600_000L + hm[1].toLong() * 60_000L
    }

    /**
     * CheckoutBelanjaActivity {user_id, cart_items (a JSON array as text: product_id, quantity),
     * destination_city_id} → status, message, shipment_groups[] {location_details{owner_id, name},
     * items[] {product_id, quantity, product_name, price, discount, laba, markup, img1, jenis_produk,
     * file_virtual}, shipping_details[] {name, code, service, description, cost, etd, logoUrl},
     * total_weight}: the cart split by the warehouse that ships it; digital products form a group
     * of their own with no shipping.
     */
    fun shippingOptions(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("status" to "error", "message" to msg))
        val m = store.memberById(c.str("user_id")) ?: return refuse("Akun tidak ditemukan.")
        val tujuan = c.str("destination_city_id")?.toIntOrNull() ?: 0
        if (tujuan <= 0) return refuse("Lokasi pengiriman belum diatur.")
        val lines = try {
            com.google.gson.JsonParser.parseString(c.str("cart_items") ?: "[]").asJsonArray.map { it.asJsonObject }
        } catch (e: Exception) {
            return refuse("Data keranjang tidak valid.")
        }
        val groups = LinkedHashMap<Int, Pair<String, MutableList<Pair<JsonObject, Int>>>>()
        for (l in lines) {
            val p = produk(l.get("product_id").asInt) ?: continue
            val qty = l.get("quantity").asInt
            val owner = if (isVirtual(p)) 0 else p.getAsJsonArray("available_at")?.firstOrNull()?.asJsonObject?.get("location_id")?.asInt ?: 0
            val name = if (owner == 0) "Produk Digital" else p.getAsJsonArray("available_at")!!.first().asJsonObject.get("location_name").asString
            groups.getOrPut(owner) { name to mutableListOf() }.second.add(p to qty)
        }
        if (groups.isEmpty()) return refuse("Keranjang ${m.fullname} kosong.")
        val out = groups.map { (owner, g) ->
            val weight = g.second.sumOf { (p, q) -> berat(p) * q }
            val items = g.second.map { (p, q) ->
                jsonOf("product_id" to p.get("product_id").asInt, "quantity" to q, "product_name" to p.get("product_name").asString,
                    "price" to p.get("price").asLong, "discount" to (p.get("discount")?.asInt ?: 0), "laba" to (p.get("laba")?.asInt ?: 0),
                    "markup" to (p.get("markup")?.asInt ?: 0), "img1" to Handlers.withBase(p.getAsJsonArray("images").first(), c.base),
                    "jenis_produk" to (p.get("jenis_produk")?.asString ?: "fisik"), "file_virtual" to null)
            }
            val shipping = if (owner == 0) emptyList() else kurirList().map { k ->
                jsonOf("name" to k.get("name").asString, "code" to k.get("code").asString, "service" to k.get("service").asString,
                    "description" to k.get("description").asString, "cost" to ongkir(k, weight), "etd" to k.get("etd").asString,
                    "logoUrl" to Handlers.withBase(k.get("logo") ?: com.google.gson.JsonPrimitive(""), c.base))
            }
            jsonOf("location_details" to jsonOf("owner_id" to owner, "name" to g.first), "items" to items,
                "shipping_details" to shipping, "total_weight" to weight)
        }
        return Reply.json(jsonOf("status" to "success", "message" to "OK", "shipment_groups" to out))
    }

    /**
     * CheckoutBelanjaActivity (form fields) {user_id, shipment_data (JSON of the groups with the
     * chosen courier), destination_address, token} → status "success"|"error", message. The server
     * prices the goods and the couriers itself, takes the total from the balance, takes the goods
     * from stock and out of the cart, and records one order a warehouse (digital ones are done at once).
     */
    fun checkout(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("status" to "error", "message" to msg))
        val m = store.memberByToken(c.str("token")) ?: return refuse(sessionExpired)
        if (c.str("user_id") != m.id) return refuse("Akses ditolak.")
        val alamat = c.str("destination_address")?.trim() ?: ""
        val groups = try {
            com.google.gson.JsonParser.parseString(c.str("shipment_data") ?: "[]").asJsonArray.map { it.asJsonObject }
        } catch (e: Exception) {
            return refuse("Data pesanan tidak valid.")
        }
        if (groups.isEmpty()) return refuse("Tidak ada barang yang dipesan.")
        class Line(val p: JsonObject, val qty: Int)
        class Order(val lokasi: String, val lines: List<Line>, val kurir: JsonObject?, val ongkir: Int)
        val planned = mutableListOf<Order>()
        for (g in groups) {
            val lines = g.getAsJsonArray("items").map { it.asJsonObject }.map {
                Line(produk(it.get("product_id").asInt) ?: return refuse("Produk tidak ditemukan."), it.get("quantity").asInt)
            }
            val virtual = lines.all { isVirtual(it.p) }
            val chosen = g.getAsJsonObject("selected_shipping")
            val kurir = if (virtual) null else kurirList().firstOrNull {
                it.get("code").asString == chosen?.get("code")?.asString && it.get("service").asString == chosen.get("service")?.asString
            } ?: return refuse("Pilih kurir pengiriman untuk ${g.getAsJsonObject("location_details").get("name").asString}.")
            if (!virtual && alamat.isEmpty()) return refuse("Alamat pengiriman belum diisi.")
            planned.add(Order(g.getAsJsonObject("location_details").get("name").asString, lines, kurir,
                if (kurir == null) 0 else ongkir(kurir, lines.sumOf { berat(it.p) * it.qty })))
        }
        // the goods must still be in the cart and in stock
        val wanted = planned.flatMap { it.lines }.groupBy { it.p.get("product_id").asString }.mapValues { e -> e.value.sumOf { it.qty } }
        for ((id, qty) in wanted) {
            val inCart = m.cart.firstOrNull { it.get("product_id").asString == id }?.get("qty")?.asInt ?: 0
            if (inCart < qty) return refuse("Keranjang berubah, silakan muat ulang.")
            val p = produk(id)!!
            if (p.get("total_stock").asInt < qty) return refuse("Stok ${p.get("product_name").asString} tidak mencukupi.")
        }
        val total = planned.sumOf { o -> o.lines.sumOf { unitPrice(it.p) * it.qty } + o.ongkir }
        if (m.saldo < total) return refuse("Saldo Anda tidak mencukupi. Total belanja ${rp(total)}, saldo ${rp(m.saldo)}.")
        val now = store.now()
        var nextId = (orders().maxOfOrNull { it.asJsonObject.get("id").asInt } ?: 500) + 1
        for (o in planned) {
            val virtual = o.kurir == null
            val ref = store.newRefId("BLJ")
            val sub = o.lines.sumOf { unitPrice(it.p) * it.qty }
            val order = jsonOf("member" to m.id, "time" to now, "id" to nextId++, "ref_id" to ref,
                "total_belanja" to sub + o.ongkir, "harga_ekspedisi" to o.ongkir,
                "status" to if (virtual) "selesai" else "dikirim",
                "nama_ekspedisi" to (o.kurir?.let { "${it.get("name").asString} ${it.get("service").asString}" }),
                "nomor_resi" to (o.kurir?.let { it.get("code").asString.uppercase() + (now % 10_000_000_000L).toString().padStart(10, '0') }),
                "lokasi" to o.lokasi, "alamat_kirim" to if (virtual) "-" else alamat,
                "jenis_produk" to if (virtual) "virtual" else "fisik",
                "items" to o.lines.map { l ->
                    jsonOf("product_id" to l.p.get("product_id").asInt, "product_name" to l.p.get("product_name").asString,
                        "qty" to l.qty, "price" to l.p.get("price").asLong, "discount" to (l.p.get("discount")?.asInt ?: 0),
                        "laba" to (l.p.get("laba")?.asInt ?: 0), "markup" to (l.p.get("markup")?.asInt ?: 0),
                        "product_image" to l.p.getAsJsonArray("images").first(),
                        "jenis_produk" to (l.p.get("jenis_produk")?.asString ?: "fisik"), "file_virtual" to null)
                })
            orders().add(order)
            val t = Trx().apply {
                tipe_trx = "belanja"; ref_id = ref; brand = "Belanja"
                product_name = "Belanja " + o.lines.joinToString(", ") { it.p.get("product_name").asString }
                buyer_sku_code = o.lines.first().p.get("buyer_sku_code").asString
                customer_no = m.username; customer_name = m.fullname; price = sub + o.ongkir; status = "Sukses"
                message = "Pesanan $ref dari ${o.lokasi}"
            }
            t.saldo_awal = m.saldo
            store.debit(m, sub + o.ongkir, "Belanja $ref", ref, "belanja")
            t.saldo_akhir = m.saldo
            store.record(m, t)
            for (l in o.lines) {
                val p = l.p
                p.addProperty("total_stock", p.get("total_stock").asInt - l.qty)
                p.getAsJsonArray("available_at")?.firstOrNull()?.asJsonObject?.let { a -> a.addProperty("quantity", a.get("quantity").asInt - l.qty) }
                val line = m.cart.first { it.get("product_id").asString == p.get("product_id").asString }
                val left = line.get("qty").asInt - l.qty
                if (left <= 0) m.cart.remove(line) else line.addProperty("qty", left)
            }
        }
        return Reply.json(jsonOf("status" to "success", "message" to "Pembayaran berhasil! Total belanja ${rp(total)}."))
    }

    private fun ownOrder(m: Member, ref: String?): JsonObject? =
        orders().map { it.asJsonObject }.firstOrNull { it.get("ref_id").asString == ref && it.get("member").asString == m.id }

    /**
     * DetailHistoriActivity {user_id, token, ref_id} → status, data{id, ref_id, tgl_proses,
     * total_belanja, harga_ekspedisi, status, nama_ekspedisi, nomor_resi, lokasi, alamat_kirim,
     * items[], tracking_history[]} of the caller's own order.
     */
    fun orderDetail(c: Call): Reply {
        val m = store.memberByToken(c.str("token")) ?: return Reply.json(jsonOf("status" to "error", "message" to sessionExpired))
        if (c.str("user_id") != m.id) return Reply.json(jsonOf("status" to "error", "message" to "Akses ditolak."))
        val o = ownOrder(m, c.str("ref_id")) ?: return Reply.json(jsonOf("status" to "error", "message" to "Pesanan tidak ditemukan."))
        val items = o.getAsJsonArray("items")
        val sub = items.sumOf { val i = it.asJsonObject; unitPrice(i) * i.get("qty").asLong }
        val d = Handlers.withBase(o, c.base).asJsonObject.deepCopy()
        for (k in listOf("member", "time", "days_ago", "at")) d.remove(k)
        d.addProperty("tgl_proses", stamp.format(Date(orderTime(o))))
        if (!d.has("harga_ekspedisi")) d.addProperty("harga_ekspedisi", o.get("total_belanja").asLong - sub)
        if (!d.has("nomor_resi")) d.add("nomor_resi", null)
        if (!d.has("alamat_kirim")) d.addProperty("alamat_kirim", m.address)
        d.add("tracking_history", toJson(manifest(o).map { jsonOf("status_desc" to it.first, "timestamp" to stamp.format(Date(it.second))) }))
        return Reply.json(jsonOf("status" to "success", "data" to d))
    }

    /** the parcel's way so far: steps that have happened by the stand-in's clock */
    private fun manifest(o: JsonObject): List<Pair<String, Long>> {
        if (o.get("nomor_resi")?.isJsonNull != false) return emptyList()
        val t0 = orderTime(o)
        val lokasi = o.get("lokasi").asString
        val steps = listOf(
            "Paket diterima di $lokasi" to t0,
            "Paket dalam perjalanan ke kota tujuan" to t0 + 3_600_000L,
            "Paket tiba di kota tujuan" to t0 + day,
            "Paket diterima oleh penerima" to t0 + 2 * day)
        return steps.filter { it.second <= store.now() }
    }

    /**
     * RestApi.getDataTracking (CartPayloadTracking {username = account id, ref_id, token}) →
     * meta{message, code, status}, data{summary{courier_name, waybill_number, status}, manifest[]
     * {manifest_description, manifest_date, manifest_time, city_name}}, newest step first.
     */
    fun tracking(c: Call): Reply {
        fun refuse(code: Int, msg: String) = Reply.json(jsonOf("meta" to jsonOf("message" to msg, "code" to code, "status" to "error"), "data" to null))
        val m = store.memberByToken(c.str("token")) ?: return refuse(401, sessionExpired)
        if (c.str("username") != m.id) return refuse(403, "Akses ditolak.")
        val o = ownOrder(m, c.str("ref_id")) ?: return refuse(404, "Pesanan tidak ditemukan.")
        val steps = manifest(o)
        if (steps.isEmpty()) return refuse(404, "Nomor resi belum tersedia.")
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val time = SimpleDateFormat("HH:mm", Locale.US)
        val delivered = steps.size == 4
        return Reply.json(jsonOf("meta" to jsonOf("message" to "OK", "code" to 200, "status" to "success"),
            "data" to jsonOf(
                "summary" to jsonOf("courier_name" to o.get("nama_ekspedisi").asString, "waybill_number" to o.get("nomor_resi").asString,
                    "status" to if (delivered) "DELIVERED" else "ON PROCESS"),
                "manifest" to steps.reversed().mapIndexed { i, (desc, t) ->
                    jsonOf("manifest_description" to desc, "manifest_date" to date.format(Date(t)), "manifest_time" to time.format(Date(t)),
                        "city_name" to if (i == steps.size - 1) o.get("lokasi").asString else "Kota tujuan")
                })))
    }

    /** DOWNLOAD_PRODUK_VIRTUAL?order_id=..&product_id=..&user_id=.. (opened in the browser): the file of a finished digital order */
    fun download(c: Call): Reply {
        val o = orders().map { it.asJsonObject }.firstOrNull {
            it.get("id").asString == c.query["order_id"] && it.get("member").asString == c.query["user_id"]
        } ?: return Reply(404, "Pesanan tidak ditemukan.".toByteArray(), "text/plain; charset=utf-8")
        val item = o.getAsJsonArray("items").map { it.asJsonObject }.firstOrNull { it.get("product_id").asString == c.query["product_id"] }
        if (item == null || o.get("status").asString != "selesai") return Reply(404, "File tidak tersedia.".toByteArray(), "text/plain; charset=utf-8")
        val body = "%PDF-1.4\n% ${item.get("product_name").asString} untuk pesanan ${o.get("ref_id").asString}\n%%EOF\n"
        return Reply(200, body.toByteArray(), "application/pdf")
    }
}
