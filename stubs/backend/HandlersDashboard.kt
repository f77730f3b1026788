/*
 * STAND-IN for the app's own server (not part of the app): the answers to the calls of the
 * logged-in member's own screens that hang off the dashboard and the agent tab: the profile
 * edit, points (reward catalogue, exchange, history), bonus (withdrawal to the balance, ledger),
 * registering a downline, the inbox page, and the agent network screens. Each answer has the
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
    private val sessionExpired = "Session habis! Mohon untuk login ulang."
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val day = 86_400_000L

    /** One change of a member's points. */
    class Poin(val member: String, val id: Long, val jenis: String, val jumlah: Long, val keterangan: String, val time: Long)

    /** One change of a member's bonus balance. */
    class Bonus(val member: String, val id: String, val tipe: String, val nominal: Long, val keterangan: String, val time: Long)

    private val poin = mutableListOf<Poin>()
    private val bonus = mutableListOf<Bonus>()
    private val katalog = store.array("katalog_hadiah").map { it.asJsonObject.deepCopy() }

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
        named("LINK_WEBVIEW_INBOX", "pages/inbox") { inboxPage(it) }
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

    // ------------------------------------------------------------------ pages

    /** AdapterListInbox opens LINK_WEBVIEW_INBOX?id=..&accesstoken=.. in the browser: the message, now read. */
    fun inboxPage(c: Call): Reply {
        val m = store.memberByToken(c.query["accesstoken"]) ?: return html("<p>$sessionExpired</p>")
        val msg = m.inbox.firstOrNull { Store.str(it.get("id")) == c.query["id"] } ?: return html("<p>Pesan tidak ditemukan.</p>")
        msg.addProperty("status", "1")
        return html("<h3>${Store.str(msg.get("judul"))}</h3><p>${Store.str(msg.get("tanggal"))}</p><p>${Store.str(msg.get("pesan"))}</p>")
    }

    private fun html(body: String) = Reply(200, "<html><body>$body</body></html>".toByteArray(Charsets.UTF_8), "text/html; charset=utf-8")
}
