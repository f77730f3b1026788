/*
 * STAND-IN for the app's own server (not part of the app): the calls of the transaction screens
 * that Transactions.kt does not answer: the member's favourite numbers (list, save, delete), the
 * detail inquiry of the "Lainnya" products, the bonus-per-level history (the upline's share of its
 * downlines' transactions), the shop's order history and the shop product's description pages.
 * Only the caller's own data. Its routes are added to the table of Routes.kt by `addRoutes`.
 */
package stub.backend

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HandlersTrx(private val stub: BackendStub) {
    private val store = stub.store
    private val h get() = stub.trx.h
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val day = 86_400_000L

    /** One saved favourite number of a member. */
    class Favorite(val id: Long, val member: String, val nomor: String, val category: String, val brand: String, val keterangan: String)

    private val favorites = mutableListOf<Favorite>()
    private var nextFavorite = 1L

    /** Shop orders: the seeds of "belanja_orders" (member, days_ago, at, the order's fields) and the checkouts' (member, time, ...). */
    private val orders: List<Pair<String, JsonObject>> get() = store.array("belanja_orders").map { e ->
        val o = e.asJsonObject.deepCopy()
        val hm = (o.remove("at")?.asString ?: "09:00").split(":")
        val t = o.remove("time")?.asLong ?: Store.startOfDay(System.currentTimeMillis()) - (o.remove("days_ago")?.asLong ?: 0L) * day +
            hm[0].toLong() * 3_600_000L + hm[1].toLong() * 60_000L
        o.addProperty("tgl_proses", stamp.format(Date(t)))
        o.remove("member").asString to o
    }

    fun addRoutes(t: MutableList<Route>) {
        fun named(name: String, default: String, prefix: Boolean = false, handler: (Call) -> Reply) {
            val given = AppKeys.endpoint(name)?.trim()?.takeIf { it.isNotEmpty() } ?: default
            t.add(Route(name, given.substringBefore('?').trim('/'), emptyMap(), null, KeyRule.IF_SENT, prefix, handler))
        }
        named("METHOD_GET_DATA_FAVORITE", "api/v3/method/get_data_favorite") { favoriteList(it) }
        named("METHOD_POST_SIMPAN_DATA_FAVORITE", "api/v3/method/post_simpan_data_favorite") { favoriteSave(it) }
        named("METHOD_POST_DELETE_DATA_FAVORITE", "api/v3/method/post_delete_data_favorite") { favoriteDelete(it) }
        named("DETAIL_PRODUK_LAINNYA", "api/v3/ppob/detail_produk_lainnya") { detailLainnya(it) }
        named("METHOD_GET_DATA_HISTORY_BONUS_LEVEL_TRANSAKSI", "api/v3/method/get_data_history_bonus_level_transaksi") { bonusLevel(it) }
        named("METHOD_GET_HISTORY_BELANJA", "api/v3/method/get_history_belanja") { historyBelanja(it) }
        // DetailProdukBelanja's WebViews: METHOD_REQUEST_DETAIL_PRODUK + "detail_desc_produk?kode_produk=" / "detail_img_produk?..."
        named("METHOD_REQUEST_DETAIL_PRODUK", "api/v3/method/request_detail_produk/", prefix = true) { produkPage(it) }
    }

    // ------------------------------------------------------------------ favourite numbers

    /** ListDataFavorite {cmd, phone, category, brand, accesstoken} → error, data_favorite[] {id, account_id, nomor, category, brand, keterangan} */
    fun favoriteList(c: Call): Reply {
        val m = store.memberByToken(c.str("accesstoken")) ?: return Reply.json(jsonOf("error" to "true", "message" to sessionExpired))
        val category = c.str("category") ?: ""
        val brand = c.str("brand") ?: ""
        val q = c.str("phone")?.trim() ?: ""
        val list = favorites.filter { it.member == m.id && it.category.equals(category, true) }
            .filter { brand.isEmpty() || it.brand.isEmpty() || it.brand.equals(brand, true) }
            .filter { q.isEmpty() || it.nomor.contains(q) || it.keterangan.contains(q, true) }
            .map { jsonOf("id" to it.id.toString(), "account_id" to it.member, "nomor" to it.nomor, "category" to it.category,
                "brand" to it.brand, "keterangan" to it.keterangan) }
        return Reply.json(jsonOf("error" to "false", "data_favorite" to list))
    }

    /** postDataFavorite {username, accesstoken, password, category, nomor, brand, keterangan} → error "true"/"false", keterangan */
    fun favoriteSave(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to "true", "keterangan" to msg))
        val m = store.memberByToken(c.str("accesstoken")) ?: return refuse(sessionExpired)
        val nomor = c.str("nomor")?.trim() ?: ""
        val category = c.str("category") ?: ""
        if (nomor.isEmpty()) return refuse("Nomor tujuan belum diisi!")
        if (favorites.any { it.member == m.id && it.nomor == nomor && it.category.equals(category, true) }) {
            return refuse("Nomor $nomor sudah ada di daftar favorite.")
        }
        val f = Favorite(nextFavorite++, m.id, nomor, category, c.str("brand") ?: "", c.str("keterangan")?.trim() ?: "")
        favorites.add(f)
        return Reply.json(jsonOf("error" to "false", "keterangan" to "Nomor $nomor berhasil disimpan ke favorite."))
    }

    /** postDeleteFavorite {username, accesstoken, password, id} → error "true"/"false", keterangan; only the caller's own */
    fun favoriteDelete(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to "true", "keterangan" to msg))
        val m = store.memberByToken(c.str("accesstoken")) ?: return refuse(sessionExpired)
        val f = favorites.firstOrNull { it.member == m.id && it.id.toString() == c.str("id") } ?: return refuse("Data favorite tidak ditemukan.")
        favorites.remove(f)
        return Reply.json(jsonOf("error" to "false", "keterangan" to "Nomor ${f.nomor} dihapus dari favorite."))
    }

    // ------------------------------------------------------------------ "Lainnya" products

    /**
     * FormOrderProdukPpobPrepaid.cekDetailProdukLainnya {commands, accountId, accesstoken, buyer_sku_code,
     * customer_no} → data{name ("" when the customer number is unknown), reff_id, desc}; the reff_id
     * is the reference the following proses_trx_produk_lainnya carries.
     */
    fun detailLainnya(c: Call): Reply {
        store.memberByToken(c.str("accesstoken")) ?: return Reply.json(jsonOf("error" to true, "message" to sessionExpired, "data" to jsonOf("name" to "")))
        val sku = c.str("buyer_sku_code")
        val no = c.str("customer_no")?.trim() ?: ""
        val cust = store.array("lainnya_customers").map { it.asJsonObject }
            .firstOrNull { it.get("buyer_sku_code").asString == sku && it.get("customer_no").asString == no }
            ?: return Reply.json(jsonOf("error" to false, "data" to jsonOf("name" to "", "reff_id" to "", "desc" to "")))
        return Reply.json(jsonOf("error" to false, "data" to jsonOf(
            "name" to cust.get("name").asString, "reff_id" to store.newRefId("LNY"), "desc" to cust.get("desc").asString)))
    }

    // ------------------------------------------------------------------ bonus per level

    /**
     * HistoriBonusLevelTrx {cmd, phone, date_from, date_to, accesstoken} → error, history_bonus[] {account_id,
     * trx_id, level, bonus, category, dates, bonus_awal, bonus_akhir, status}: the upline's share
     * (laba_upline) of every successful transaction of its downlines, level 1 (direct) and 2, newest first;
     * with phone, only those to a number that holds it.
     */
    fun bonusLevel(c: Call): Reply {
        val m = store.memberByToken(c.str("accesstoken")) ?: return Reply.json(jsonOf("error" to "true", "message" to sessionExpired))
        val level1 = store.downlines(m)
        val levels = level1.associate { it.id to 1 } + level1.flatMap { store.downlines(it) }.associate { it.id to 2 }
        val (from, to) = h.dateRange(c)
        val phone = c.str("phone")?.trim() ?: ""
        val rows = store.trx.filter { it.member in levels && it.laba_upline > 0 && it.status == "Sukses" }.sortedBy { it.time }
        var total = 0L
        val list = rows.map { t ->
            val awal = total
            total += t.laba_upline
            t to jsonOf("account_id" to m.id, "trx_id" to t.ref_id, "level" to levels[t.member].toString(),
                "bonus" to t.laba_upline.toString(), "category" to t.product_name, "dates" to stamp.format(Date(t.time)),
                "bonus_awal" to awal.toString(), "bonus_akhir" to total.toString(), "status" to t.status)
        }.filter { (t, _) -> (from == null || t.time >= from) && (to == null || t.time < to) && (phone.isEmpty() || t.customer_no.contains(phone)) }
            .map { it.second }.reversed()
        return Reply.json(jsonOf("error" to "false", "history_bonus" to list))
    }

    // ------------------------------------------------------------------ shop

    /** HistoriTransaksiBelanja {user_id (number), token} → status "success", data[] of the caller's orders, newest first */
    fun historyBelanja(c: Call): Reply {
        val m = store.memberByToken(c.str("token")) ?: return Reply.json(jsonOf("status" to "error", "message" to sessionExpired))
        if (c.str("user_id") != m.id) return Reply.json(jsonOf("status" to "error", "message" to "Akses ditolak."))
        val list = orders.filter { it.first == m.id }.map { h.base(c, it.second.toString()) }
            .map { com.google.gson.JsonParser.parseString(it) }
            .sortedByDescending { it.asJsonObject.get("tgl_proses").asString }
        return Reply.json(jsonOf("status" to "success", "data" to list))
    }

    /** detail_desc_produk / detail_img_produk ?kode_produk=SKU: the shop product's description and picture as a page */
    fun produkPage(c: Call): Reply {
        val sku = c.query["kode_produk"] ?: ""
        val p = store.array("produk_belanja").map { it.asJsonObject }.firstOrNull { it.get("buyer_sku_code")?.asString == sku }
        val body = when {
            p == null -> "<p>Produk tidak ditemukan.</p>"
            c.path.endsWith("detail_img_produk") ->
                "<img style='width:100%' src='${h.base(c, p.getAsJsonArray("images")?.firstOrNull()?.asString ?: "")}'/>"
            else -> "<p>${p.get("desc")?.asString ?: ""}</p>"
        }
        val html = "<html><body style='margin:0'>$body</body></html>"
        return Reply(200, html.toByteArray(Charsets.UTF_8), "text/html; charset=utf-8")
    }
}
