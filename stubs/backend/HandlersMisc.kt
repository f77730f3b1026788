/*
 * STAND-IN for the app's own server and for the flight-booking service (not part of the app): the
 * member network views (the three-level team list, the binary tree), the KYC photo uploads of the
 * upgrade, flights (airlines, airports, schedules, booking) and the web pages that the app opens
 * in its WebViews (pages, the complaint chat, the Omni payment-code page, info pages). Answers have the fields and types that the app's parsing code reads.
 */
package stub.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.WeakHashMap

class HandlersMisc(val store: Store) {

    private val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
    private val dob = SimpleDateFormat("MM/dd/yyyy", Locale.US).apply { isLenient = false }

    /** The photos and form of one member's upgrade (KYC), as uploaded. */
    class Kyc {
        var selfie: ByteArray? = null
        var ktp: ByteArray? = null
        var selfiektp: ByteArray? = null
        var form: JsonObject? = null
    }

    /** A flight booked through api_pesawat_book. */
    class Booking(val kode: String, val flightCode: String, val asal: String, val tujuan: String, val tanggal: String,
                  val pax: Int, val nominal: Long, val penumpang: JsonArray)

    /** by member id */
    val kyc: MutableMap<String, Kyc> = HashMap()
    val bookings: MutableList<Booking> = mutableListOf()
    /** seats taken: flightCode|yyyy-MM-dd → count */
    private val seatsTaken: MutableMap<String, Int> = HashMap()

    init {
        synchronized(instances) { instances[store] = this }
    }

    // ------------------------------------------------------------------ network views

        private fun rank(m: Member): String {
        val n = store.downlines(m).size
        return store.array("ranks").map { it.asJsonObject }.sortedBy { it.get("min_downline").asInt }
            .lastOrNull { it.get("min_downline").asInt <= n }?.get("label")?.asString ?: "-"
    }

    private fun paket(m: Member): String = when (m.level_user.lowercase()) {
        "masteragen" -> "Master Agen"
        "agen" -> "Agen"
        else -> "Free"
    }

    private fun joined(m: Member): String =
        store.array("members").map { it.asJsonObject }.firstOrNull { it.get("id").asString == m.id }
            ?.get("tanggal_gabung")?.asString ?: "-"

    /**
     * API_DOWNLINE_LIST {user_id, level 1..3, limit, page} → status, message, data{list_member[]{id_member,
     * nama_lengkap, no_whatsapp, foto, status_aktif, paket_membership{label}, pangkat_karir, tanggal_gabung},
     * pagination{page, limit, total, has_more}}. Level n: the members n referral steps below.
     */
    fun downlineList(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("status" to false, "message" to msg))
        val m = store.memberById(c.str("user_id")) ?: return refuse("Member tidak ditemukan.")
        val level = c.str("level")?.toIntOrNull() ?: 1
        if (level !in 1..3) return refuse("Level harus 1 sampai 3.")
        val limit = (c.str("limit")?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val page = (c.str("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        var members = listOf(m)
        repeat(level) { members = members.flatMap { store.downlines(it) } }
        members = members.sortedBy { it.id }
        val from = Math.min((page - 1) * limit, members.size)
        val to = Math.min(from + limit, members.size)
        val list = members.subList(from, to).map {
            jsonOf("id_member" to it.id, "nama_lengkap" to it.fullname,
                "no_whatsapp" to (if (it.username.startsWith("0")) "62" + it.username.substring(1) else it.username),
                "foto" to it.foto_profile.replace("{base}", c.base), "status_aktif" to (it.status == "1"),
                "paket_membership" to jsonOf("label" to paket(it)), "pangkat_karir" to rank(it),
                "tanggal_gabung" to joined(it))
        }
        return Reply.json(jsonOf("status" to true, "message" to "OK", "data" to jsonOf(
            "list_member" to list,
            "pagination" to jsonOf("page" to page, "limit" to limit, "total" to members.size, "has_more" to (to < members.size)))))
    }

    /**
     * The binary placement: members in the order they joined (id), each under the sponsor (upline)
     * in the first free slot, left before right, going down level by level (spill-over).
     * Returns member id → (parent id, "L"|"R").
     */
    private fun placement(): Map<String, Pair<String, String>> {
        val place = LinkedHashMap<String, Pair<String, String>>()
        val children = HashMap<String, MutableMap<String, String>>() // parent id → side → child id
        for (m in store.members.sortedBy { it.id.toLongOrNull() ?: Long.MAX_VALUE }) {
            val sponsor = store.members.firstOrNull { it.referral_id == m.upline && m.upline != null } ?: continue
            val queue = ArrayDeque(listOf(sponsor.id))
            while (queue.isNotEmpty()) {
                val p = queue.removeFirst()
                val sides = children.getOrPut(p) { HashMap() }
                val free = listOf("L", "R").firstOrNull { it !in sides }
                if (free != null) {
                    sides[free] = m.id
                    place[m.id] = p to free
                    break
                }
                queue.add(sides["L"]!!)
                queue.add(sides["R"]!!)
            }
        }
        return place
    }

    private fun childOf(place: Map<String, Pair<String, String>>, parent: String, side: String): Member? =
        place.entries.firstOrNull { it.value.first == parent && it.value.second == side }?.key?.let { store.memberById(it) }

    private fun subtree(place: Map<String, Pair<String, String>>, top: Member?): List<Member> {
        if (top == null) return emptyList()
        return listOf(top) + subtree(place, childOf(place, top.id, "L")) + subtree(place, childOf(place, top.id, "R"))
    }

    private fun node(place: Map<String, Pair<String, String>>, m: Member, depth: Int, base: String): JsonObject = jsonOf(
        "id" to (m.id.toIntOrNull() ?: 0), "nama" to m.fullname, "login" to m.username,
        "foto" to m.foto_profile.replace("{base}", base).ifEmpty { null },
        "left" to (if (depth < 3) childOf(place, m.id, "L")?.let { node(place, it, depth + 1, base) } else null),
        "right" to (if (depth < 3) childOf(place, m.id, "R")?.let { node(place, it, depth + 1, base) } else null))

    /** Turnover: the successful transactions of the members of a leg. */
    private fun omset(members: List<Member>): Long {
        val ids = members.map { it.id }.toSet()
        return store.trx.filter { it.member in ids && it.status.equals("Sukses", true) }.sumOf { it.price }
    }

    /**
     * METHOD_GET_BINARY_TREE GET ?search=<name, phone or id> | ?id=<member id> → error (Boolean), message,
     * data{id, nama, login, foto, left, right} three levels deep, stats{total_left, total_right, omset_left,
     * omset_right}, upline_id (null at the top of the network).
     */
    fun binaryTree(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to true, "message" to msg))
        val q = c.query["search"]?.trim()
        val m = if (!q.isNullOrEmpty()) {
            store.members.firstOrNull { it.id == q || Store.normalizePhone(it.username) == Store.normalizePhone(q) }
                ?: store.members.firstOrNull { it.fullname.contains(q, ignoreCase = true) }
                ?: return refuse("Pengguna \"$q\" tidak ditemukan")
        } else {
            store.memberById(c.query["id"]) ?: return refuse("Pengguna tidak ditemukan")
        }
        val place = placement()
        val left = subtree(place, childOf(place, m.id, "L"))
        val right = subtree(place, childOf(place, m.id, "R"))
        return Reply.json(jsonOf("error" to false, "message" to "OK",
            "data" to node(place, m, 1, c.base),
            "stats" to jsonOf("total_left" to left.size, "total_right" to right.size,
                "omset_left" to omset(left), "omset_right" to omset(right)),
            "upline_id" to place[m.id]?.first?.toIntOrNull()))
    }

    // ------------------------------------------------------------------ upgrade (KYC)

    private fun photo(s: String?): ByteArray? {
        if (s == null || s == "null" || s.isBlank()) return null
        return try {
            Base64.getMimeDecoder().decode(s)
        } catch (e: IllegalArgumentException) {
            ByteArray(0)
        }
    }

    private fun isImage(b: ByteArray): Boolean =
        (b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()) || // JPEG
            (b.size > 8 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() && b[2] == 'N'.code.toByte())

    /**
     * METHOD_POST_KYC {username, accesstoken, password, decodedselfie, decodedktp, decodedselfiektp (base64
     * or "null"), namatoko, namaktp, ibukandung, provinsi, kabupaten, kecamatan, kelurahan, alamatktp,
     * tgllahir, jeniskelamin} → error "true"|"false", keterangan. A photo is kept as it arrives; the form
     * (all three photos "null") is taken once the selfie and the ID card are in, and puts the upgrade in
     * review (upgrade "2").
     */
    fun postKyc(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to "true", "keterangan" to msg))
        val m = store.memberByToken(c.str("accesstoken")) ?: return refuse(sessionExpired)
        val k = kyc.getOrPut(m.id) { Kyc() }
        val photos = listOf("decodedselfie", "decodedktp", "decodedselfiektp").map { photo(c.str(it)) }
        if (photos.any { it != null }) {
            if (photos.any { it != null && !isImage(it) }) return refuse("Foto tidak terbaca, silakan ulangi.")
            photos[0]?.let { k.selfie = it }
            photos[1]?.let { k.ktp = it }
            photos[2]?.let { k.selfiektp = it }
            return Reply.json(jsonOf("error" to "false", "keterangan" to "Foto berhasil diunggah."))
        }
        if (k.selfie == null || k.ktp == null) return refuse("Selesaikan misi foto selfie dan foto KTP terlebih dahulu.")
        val fields = listOf("namatoko", "namaktp", "ibukandung", "provinsi", "kabupaten", "kecamatan", "kelurahan",
            "alamatktp", "tgllahir", "jeniskelamin")
        val empty = fields.firstOrNull { c.str(it).isNullOrBlank() }
        if (empty != null) return refuse("Data $empty belum diisi.")
        k.form = JsonObject().also { o -> fields.forEach { o.addProperty(it, c.str(it)) } }
        m.upgrade = "2"
        return Reply.json(jsonOf("error" to "false", "keterangan" to "Data upgrade berhasil dikirim, menunggu verifikasi."))
    }

    // ------------------------------------------------------------------ flights

    private fun keyed(items: List<JsonObject>, key: String, base: String): JsonObject {
        val o = JsonObject()
        items.forEach { o.add(it.get(key).asString, Handlers.withBase(it, base)) }
        o.add("full_provider_response", jsonOf("provider" to "stand-in", "count" to items.size))
        return o
    }

    /** API_PESAWAT_MASKAPAI GET → status, data{<code>: {airline, airlineName, icon}, full_provider_response} */
    fun airlines(c: Call): Reply = Reply.json(jsonOf("status" to true,
        "data" to keyed(store.array("airlines").map { it.asJsonObject }, "airline", c.base)))

    /** API_PESAWAT_BANDARA GET → status, data{<code>: {code, name, bandara, group}, full_provider_response} */
    fun airports(c: Call): Reply = Reply.json(jsonOf("status" to true,
        "data" to keyed(store.array("airports").map { it.asJsonObject }, "code", c.base)))

    private fun airport(code: String?): JsonObject? =
        store.array("airports").map { it.asJsonObject }.firstOrNull { it.get("code").asString == code }

    private fun seatsLeft(f: JsonObject, tanggal: String): Int =
        f.get("seats").asInt - (seatsTaken["${f.get("flightCode").asString}|$tanggal"] ?: 0)

    /** null when [tanggal] is a date from today on, else the reason it is refused */
    private fun checkDate(tanggal: String?): String? {
        val d = try { day.parse(tanggal ?: "") } catch (e: Exception) { null } ?: return "Tanggal keberangkatan tidak valid."
        if (d.time < Store.startOfDay(store.now())) return "Tanggal keberangkatan sudah lewat."
        return null
    }

    /**
     * API_PESAWAT_SEARCH_RESULT GET ?asal&tujuan&tanggal(yyyy-MM-dd)&maskapai&pax → status, data{data[]{airlineName,
     * airlineIcon, duration, isTransit, flight[]{flightCode, departureName, arrivalName, depatureTime, arrivalTime,
     * price}}} with the flights of that airline on that route with seats for pax; else status false, message.
     */
    fun searchFlights(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("status" to false, "message" to msg))
        val asal = airport(c.query["asal"]) ?: return refuse("Kota asal tidak dikenal.")
        val tujuan = airport(c.query["tujuan"]) ?: return refuse("Kota tujuan tidak dikenal.")
        val tanggal = c.query["tanggal"]
        checkDate(tanggal)?.let { return refuse(it) }
        val pax = c.query["pax"]?.toIntOrNull() ?: 1
        val maskapai = c.query["maskapai"]
        val airlines = store.array("airlines").map { it.asJsonObject }
        val found = store.array("flights").map { it.asJsonObject }.filter {
            it.get("asal").asString == asal.get("code").asString && it.get("tujuan").asString == tujuan.get("code").asString &&
                (maskapai.isNullOrEmpty() || it.get("airline").asString == maskapai) && seatsLeft(it, tanggal!!) >= pax
        }
        if (found.isEmpty()) return refuse("Tidak ada jadwal penerbangan ${asal.get("name").asString} - ${tujuan.get("name").asString} pada tanggal $tanggal.")
        val list = found.map { f ->
            val a = airlines.first { it.get("airline").asString == f.get("airline").asString }
            jsonOf("airlineName" to a.get("airlineName").asString, "airlineIcon" to a.get("icon").asString.replace("{base}", c.base),
                "duration" to f.get("duration").asString, "isTransit" to f.get("transit").asBoolean,
                "flight" to listOf(jsonOf("flightCode" to f.get("flightCode").asString,
                    "departureName" to "${asal.get("bandara").asString} (${asal.get("code").asString})",
                    "arrivalName" to "${tujuan.get("bandara").asString} (${tujuan.get("code").asString})",
                    "depatureTime" to f.get("depart").asString, "arrivalTime" to f.get("arrive").asString,
                    "price" to f.get("price").asLong)))
        }
        return Reply.json(jsonOf("status" to true, "data" to jsonOf("data" to list)))
    }

    /**
     * The booking service (PassengerFormActivity, Config.FLIGHT_BOOKING_URL + "api/api_pesawat_book"):
     * {asal, tujuan, tgl_berangkat, maskapai (flight code), pax_dewasa, pesawat_seat[], penumpang{dewasa[]{title,
     * nama_depan, nama_belakang, tgl_lahir MM/dd/yyyy, id_no, no_hp, email}}} → status, data{kode_booking, nominal},
     * else status false, message. Seats are taken per flight and day.
     */
    fun bookFlight(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("status" to false, "message" to msg))
        val asal = c.str("asal")
        val tujuan = c.str("tujuan")
        val code = c.str("maskapai")
        val f = store.array("flights").map { it.asJsonObject }.firstOrNull {
            it.get("flightCode").asString == code && it.get("asal").asString == asal && it.get("tujuan").asString == tujuan
        } ?: return refuse("Penerbangan $code rute $asal - $tujuan tidak ditemukan.")
        val tanggal = c.str("tgl_berangkat")
        checkDate(tanggal)?.let { return refuse(it) }
        val pax = c.str("pax_dewasa")?.toIntOrNull() ?: 0
        val dewasa = c.body.getAsJsonObject("penumpang")?.getAsJsonArray("dewasa") ?: JsonArray()
        if (pax < 1 || dewasa.size() != pax) return refuse("Data penumpang (${dewasa.size()}) tidak sesuai jumlah penumpang dewasa ($pax).")
        for (e in dewasa) {
            val p = e.asJsonObject
            fun s(k: String) = Store.str(p.get(k))?.trim() ?: ""
            if (s("title") !in setOf("MR", "MRS", "MS")) return refuse("Sapaan penumpang tidak valid.")
            if (s("nama_depan").isEmpty()) return refuse("Nama penumpang wajib diisi.")
            if (!s("id_no").matches(Regex("[0-9]{16}"))) return refuse("NIK penumpang harus 16 digit angka.")
            val born = try { dob.parse(s("tgl_lahir")) } catch (e: Exception) { null }
            if (born == null || born.time > store.now()) return refuse("Tanggal lahir penumpang tidak valid.")
        }
        if (seatsLeft(f, tanggal!!) < pax) return refuse("Kursi penerbangan $code pada $tanggal sudah habis.")
        seatsTaken["$code|$tanggal"] = (seatsTaken["$code|$tanggal"] ?: 0) + pax
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val kode = (1..6).map { alphabet[store.random.nextInt(alphabet.length)] }.joinToString("")
        val nominal = f.get("price").asLong * pax
        bookings.add(Booking(kode, code!!, asal!!, tujuan!!, tanggal, pax, nominal, dewasa))
        println("[backend] booking $kode: $code $asal-$tujuan $tanggal, $pax penumpang, Rp$nominal")
        return Reply.json(jsonOf("status" to true, "message" to "Booking berhasil",
            "data" to jsonOf("kode_booking" to kode, "nominal" to nominal.toString(), "batas_bayar" to "$tanggal 00:00")))
    }

    // ------------------------------------------------------------------ web pages

    private fun html(title: String, body: String, status: Int = 200) = Reply(status,
        ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>$title</title></head><body>" +
            "<h2>$title</h2>$body</body></html>").toByteArray(), "text/html; charset=utf-8")

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")

    /** LINK_WEBVIEW_PAGES ?id=1 (privacy) | 2 (about) &accesstoken → an HTML page */
    fun page(c: Call): Reply {
        store.memberByToken(c.query["accesstoken"]) ?: return html("Sesi berakhir", "<p>$sessionExpired</p>", 401)
        val company = Store.str(store.company.get("nama_perusahaan")) ?: ""
        return when (c.query["id"]) {
            "1" -> html("Kebijakan Privasi", "<p>$company menjaga data pribadi anggota dan hanya memakainya untuk layanan transaksi.</p>")
            "2" -> html("Tentang Kami", "<p>$company melayani pembayaran tagihan, pulsa dan transfer bagi para agen.</p>")
            else -> html("Halaman tidak ditemukan", "<p>Halaman tidak tersedia.</p>", 404)
        }
    }

    /** BACKEND_URL + "chat/#/im?p=..&pesan=..": the complaint chat page (the part after # stays in the browser) */
    fun chat(c: Call): Reply = html("Chat Komplain",
        "<p>Customer service ${esc(Store.str(store.company.get("cstele")) ?: "")} siap membantu.</p>" +
            "<script>var q = location.hash.split('?')[1] || ''; document.write('<p>' + decodeURIComponent(q) + '</p>');</script>")

    /**
     * The Omni payment-code page (menu link "{base}omni"): the unpaid bills with their payment code and
     * brand; "Bayar" hands them to the app (AndroidFunction.bayarSekarang).
     */
    fun omni(c: Call): Reply {
        val products = store.array("products_postpaid").map { it.asJsonObject }
        val rows = store.array("bills").map { it.asJsonObject }.joinToString("") { b ->
            val sku = b.get("buyer_sku_code").asString
            val brand = products.firstOrNull { it.get("buyer_sku_code").asString == sku }?.get("brand")?.asString ?: sku
            val no = b.get("customer_no").asString
            val paid = "$sku|$no|${b.get("period").asString}" in store.paidBills
            "<li>${esc(brand)} ${esc(no)} a.n. ${esc(b.get("customer_name").asString)} Rp${b.get("amount").asLong} " +
                (if (paid) "<b>Lunas</b>" else "<button onclick=\"AndroidFunction.bayarSekarang('$no','${esc(brand)}')\">Bayar</button>") + "</li>"
        }
        return html("Kode Bayar", "<ul>$rows</ul>")
    }

    /** the info pages the menu and the welcome banner link to: info/<name> */
    fun info(c: Call): Reply {
        val name = c.path.substringAfter("info/", "").trim('/')
        return when (name) {
            "agen" -> html("Info Agen", "<p>Daftarkan toko Anda sebagai agen dan dapatkan komisi setiap transaksi.</p>")
            "promo" -> html("Detail Promo", "<p>Cashback 5% untuk setiap pembelian pulsa minggu ini.</p>")
            else -> html("Halaman tidak ditemukan", "<p>Halaman tidak tersedia.</p>", 404)
        }
    }

    companion object {
        private val instances = WeakHashMap<Store, HandlersMisc>()

        /** The handlers (and their state: uploads, bookings) of a running stand-in, by its store. */
        fun of(store: Store): HandlersMisc? = synchronized(instances) { instances[store] }
    }
}
