/*
 * STAND-IN for the app's own server (not part of the app): price lists, inquiries, the PIN check
 * before paying, the transactions themselves (prepaid, postpaid, bank transfer, deposit top-up,
 * balance transfer between members), their status and the histories. Every transaction checks
 * the token (and the balance), moves the balance, is recorded and shows up in the histories.
 *
 * The Retrofit bodies (api/Param*) are read under the names their classes give and a few likely
 * variants, since some of those classes are written elsewhere (see [any]).
 */
package stub.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Transactions(val store: Store, val h: Handlers) {

    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /** the first body field present among [names] */
    private fun any(c: Call, vararg names: String): String? = names.firstNotNullOfOrNull { c.str(it)?.takeIf { v -> v.isNotEmpty() } }

    private fun token(c: Call) = any(c, "accesstoken", "token", "accessToken", "access_token")

    private fun rp(v: Long): String {
        val f = DecimalFormat("#,###", DecimalFormatSymbols(Locale.US).apply { groupingSeparator = '.' })
        return "Rp" + f.format(v)
    }

    private fun fee(): Long = Store.str(store.company.get("biaya_layanan"))?.toLongOrNull() ?: 0L
    private fun cashbackPct(): Long = Store.str(store.company.get("cashback_biaya_layanan"))?.toLongOrNull() ?: 0L
    private fun tele() = Store.str(store.company.get("cstele")) ?: ""
    private fun wa() = Store.str(store.company.get("cswa")) ?: ""

    // ------------------------------------------------------------------ price lists

    /**
     * METHOD_GET_DATA_HARGA_PRODUK_PREPAID_DIGIFLAZZ {cmd: prepaid|belanja|pasca, accesstoken, category}
     * and METHOD_GET_DATA_HARGA_PRODUK_PASCA_DIGIFLAZZ / _LAINNYA → data[] (the screens filter by category).
     */
    fun priceList(c: Call, defaultCmd: String): Reply {
        store.memberByToken(token(c)) ?: return Reply.json(jsonOf("error" to "true", "message" to sessionExpired))
        val cmd = c.str("cmd") ?: defaultCmd
        val list = JsonArray()
        when (cmd) {
            "pasca" -> store.array("products_postpaid").forEach { e ->
                val o = e.asJsonObject.deepCopy()
                if (!o.has("seller_name")) o.addProperty("seller_name", "Gudang Pusat")
                if (!o.has("laba")) o.addProperty("laba", 0)
                list.add(o)
            }
            "belanja" -> store.array("products_prepaid").forEach { e ->
                if (e.asJsonObject.get("category")?.asString.equals("Lainnya", true)) list.add(e)
            }
            else -> store.array("products_prepaid").forEach { list.add(it) }
        }
        return Reply.json(jsonOf("error" to "false", "data" to list))
    }

    private fun prepaidProduct(sku: String?): JsonObject? =
        store.array("products_prepaid").map { it.asJsonObject }.firstOrNull { it.get("buyer_sku_code")?.asString == sku }

    private fun postpaidProduct(sku: String?): JsonObject? =
        store.array("products_postpaid").map { it.asJsonObject }.firstOrNull { it.get("buyer_sku_code")?.asString == sku }

    // ------------------------------------------------------------------ PIN before paying

    /** CheckOutPrepaid / CheckOutPasca / CheckOutTransfer: {username, accesstoken, pin} → error (boolean), message */
    fun verifyPin(c: Call): Reply {
        val m = store.memberByToken(token(c)) ?: return Reply.json(jsonOf("error" to true, "message" to sessionExpired))
        val own = m.pin ?: return Reply.json(jsonOf("error" to true, "message" to "Anda belum membuat PIN transaksi."))
        if (c.str("pin") != own) return Reply.json(jsonOf("error" to true, "message" to "PIN Transaksi Salah!"))
        return Reply.json(jsonOf("error" to false, "message" to "PIN benar."))
    }

    // ------------------------------------------------------------------ inquiries

    /** ENDPOINT_DIGIFLAZZ_INQUIRY_PLN {customer_no, accesstoken} → data{name, segment_power, ...}; name "" when unknown */
    fun inquiryPln(c: Call): Reply {
        store.memberByToken(token(c)) ?: return Reply.json(jsonOf("error" to true, "message" to sessionExpired, "data" to jsonOf("name" to "")))
        val no = c.str("customer_no")?.trim() ?: ""
        val p = store.array("pln_customers").map { it.asJsonObject }
            .firstOrNull { it.get("customer_no")?.asString == no || it.get("meter_no")?.asString == no }
        val data = p?.deepCopy() ?: jsonOf("customer_no" to no, "name" to "", "segment_power" to "")
        return Reply.json(jsonOf("error" to false, "data" to data))
    }

    /**
     * METHOD_GET_CEK_DATA_TAGIHAN_PASCA {username, accesstoken, password, buyer_sku_code, product_name,
     * brand, customer_no, amount?} → data{customer_name, admin, price, selling_price, price_plus_markup,
     * discount, fee, ...}; error (boolean) + error_description when refused.
     */
    fun inquiryPasca(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to true, "error_description" to msg))
        val m = store.memberByToken(token(c)) ?: return refuse(sessionExpired)
        val sku = c.str("buyer_sku_code")
        val no = c.str("customer_no")?.trim() ?: ""
        val product = postpaidProduct(sku) ?: return refuse("Produk tidak tersedia.")
        if (no.isEmpty()) return refuse("Masukan ID Pelanggan atau nomor kontrak tagihan Anda!")
        val bill = store.array("bills").map { it.asJsonObject }
            .firstOrNull { it.get("buyer_sku_code").asString == sku && it.get("customer_no").asString == no }
            ?: return refuse("Maaf, ID pelanggan tidak terdaftar!")
        val key = "$sku|$no|${bill.get("period")?.asString}"
        if (key in store.paidBills) return refuse("Tagihan ${bill.get("customer_name").asString} periode ${bill.get("period")?.asString} sudah lunas.")
        val amount = bill.get("amount").asLong
        val admin = product.get("admin")?.asLong ?: 0L
        val laba = product.get("laba")?.asLong ?: 0L
        val data = bill.deepCopy()
        data.addProperty("customer_no", no)
        data.addProperty("buyer_sku_code", sku)
        data.addProperty("product_name", product.get("product_name").asString)
        data.addProperty("admin", admin)
        data.addProperty("price", amount)
        data.addProperty("selling_price", amount + admin)
        data.addProperty("price_plus_markup", amount + admin + laba)
        data.addProperty("discount", 0)
        data.addProperty("fee", 0)
        store.inquiries["pasca|${m.id}|$sku|$no"] = Inquiry(key, m.id, "pasca", data, store.now() + 30 * 60_000L)
        return Reply.json(jsonOf("error" to false, "error_description" to "", "data" to data))
    }

    // ------------------------------------------------------------------ prepaid / postpaid payment

    private fun trxRefuse(code: Int, msg: String) = Reply.json(jsonOf(
        "error" to true, "error_code" to code, "error_description" to msg, "response" to JsonArray()))

    private fun trxAnswer(m: Member, t: Trx): Reply = Reply.json(jsonOf(
        "error" to false, "error_code" to 0, "error_description" to "Transaksi sedang diproses",
        "date_trx" to stamp.format(Date(t.time)), "accountId" to m.id,
        "response" to listOf(jsonOf("data" to jsonOf(
            "ref_id" to t.ref_id, "customer_no" to t.customer_no, "buyer_sku_code" to t.buyer_sku_code,
            "message" to t.message, "status" to t.status, "rc" to t.rc, "sn" to t.sn,
            "buyer_last_saldo" to m.saldo, "price" to t.price, "tele" to tele(), "wa" to wa())))
    ))

    /**
     * RestApi.prosesTrxPrepaidKeServer / prosesTrxProdukLainnyaKeServer (ParamProsesTrxPrepaid:
     * accountId, accesstoken, username, password, clientId, kodeproduk, nomortujuan, brand, ref_id,
     * confirm_multi_trx). Pays price + biaya_layanan from the balance. error_code 9999 = the same
     * product to the same number today, allowed again with confirm_multi_trx "yes" when the product is multi.
     */
    fun prepaid(c: Call): Reply {
        val m = store.memberByToken(token(c)) ?: return trxRefuse(401, sessionExpired)
        val sku = any(c, "kodeproduk", "buyer_sku_code", "kode_produk", "sku")
        val no = any(c, "nomortujuan", "customer_no", "nomor_tujuan")?.trim() ?: ""
        val p = prepaidProduct(sku) ?: return trxRefuse(404, "Produk $sku tidak tersedia.")
        if (no.isEmpty()) return trxRefuse(400, "Nomor tujuan tidak boleh kosong!")
        if (p.get("buyer_product_status")?.asBoolean == false || p.get("seller_product_status")?.asBoolean == false) {
            return trxRefuse(404, "Produk ${p.get("product_name").asString} sedang gangguan.")
        }
        val multi = p.get("multi")?.asBoolean ?: true
        val startToday = Store.startOfDay(store.now())
        val dup = store.trx.any { it.member == m.id && it.buyer_sku_code == sku && it.customer_no == no && it.time >= startToday && it.status != "Gagal" }
        if (dup && (!multi || any(c, "confirm_multi_trx") != "yes")) {
            return trxRefuse(9999, "Transaksi ${p.get("product_name").asString} ke $no sudah dilakukan hari ini.")
        }
        val price = p.get("price").asLong
        val total = price + fee()
        if (m.saldo < total) return trxRefuse(402, "Saldo Anda tidak mencukupi. Saldo ${rp(m.saldo)}, total ${rp(total)}.")

        val t = Trx()
        t.tipe_trx = if (p.get("category")?.asString.equals("Lainnya", true)) "lainnya" else "prepaid"
        t.ref_id = any(c, "ref_id", "reff_id")?.takeIf { t.tipe_trx == "lainnya" } ?: store.newRefId("TRX")
        t.brand = p.get("brand").asString
        t.product_name = p.get("product_name").asString
        t.buyer_sku_code = sku!!
        t.customer_no = no
        t.price = total
        t.admin = fee()
        t.h2h_name = p.get("seller_name")?.asString ?: ""
        t.saldo_awal = m.saldo
        store.debit(m, total, "${t.product_name} ke $no", t.ref_id, "trx_${t.tipe_trx}")
        t.saldo_akhir = m.saldo
        t.status = "Sukses"
        t.rc = "00"
        t.message = "Transaksi ${t.product_name} ke $no sukses."
        t.sn = if (t.brand.equals("PLN", true)) plnToken(no, price) else serial()
        store.record(m, t)
        cashback(m, t)
        return trxAnswer(m, t)
    }

    /**
     * RestApi.prosesTrxPascaKeServer (ParamProsesTrxPasca: accountId, accesstoken, username,
     * password, clientId, kodeproduk, nomortujuan, brand, amount): pays the bill found by the last
     * inquiry (price_plus_markup + biaya_layanan) from the balance; the bill is then paid.
     */
    fun pasca(c: Call): Reply {
        val m = store.memberByToken(token(c)) ?: return trxRefuse(401, sessionExpired)
        val sku = any(c, "kodeproduk", "buyer_sku_code", "kode_produk", "sku")
        val no = any(c, "nomortujuan", "customer_no", "nomor_tujuan")?.trim() ?: ""
        val p = postpaidProduct(sku) ?: return trxRefuse(404, "Produk $sku tidak tersedia.")
        val inq = store.inquiries["pasca|${m.id}|$sku|$no"]
        if (inq == null || inq.expiresAt < store.now()) return trxRefuse(400, "Silakan cek tagihan terlebih dahulu.")
        if (inq.id in store.paidBills) return trxRefuse(409, "Tagihan sudah lunas.")
        val d = inq.data
        val total = d.get("price_plus_markup").asLong + fee()
        if (m.saldo < total) return trxRefuse(402, "Saldo Anda tidak mencukupi. Saldo ${rp(m.saldo)}, total ${rp(total)}.")

        val t = Trx()
        t.tipe_trx = "pasca"
        t.ref_id = store.newRefId("PSC")
        t.brand = p.get("brand").asString
        t.product_name = p.get("product_name").asString
        t.buyer_sku_code = sku!!
        t.customer_no = no
        t.customer_name = d.get("customer_name").asString
        t.price = total
        t.admin = d.get("admin").asLong
        t.h2h_name = p.get("seller_name")?.asString ?: "Gudang Pusat"
        t.saldo_awal = m.saldo
        store.debit(m, total, "${t.product_name} $no a.n. ${t.customer_name}", t.ref_id, "trx_pasca")
        t.saldo_akhir = m.saldo
        t.status = "Sukses"
        t.message = "Pembayaran ${t.product_name} $no a.n. ${t.customer_name} periode ${d.get("period")?.asString} sukses."
        t.sn = serial()
        t.extra = jsonOf("tagihan" to d.get("price").asLong, "period" to (d.get("period")?.asString ?: ""))
        store.record(m, t)
        store.paidBills.add(inq.id)
        store.inquiries.remove("pasca|${m.id}|$sku|$no")
        cashback(m, t)
        return trxAnswer(m, t)
    }

    private fun cashback(m: Member, t: Trx) {
        val cb = fee() * cashbackPct() / 100
        if (cb > 0) m.bonus += cb
    }

    private fun serial(): String = (1..16).joinToString("") { store.random.nextInt(10).toString() }

    private fun plnToken(no: String, price: Long): String {
        val token = (1..20).joinToString("") { store.random.nextInt(10).toString() }.chunked(4).joinToString("-")
        val p = store.array("pln_customers").map { it.asJsonObject }.firstOrNull { it.get("customer_no")?.asString == no }
        val name = p?.get("name")?.asString ?: "PELANGGAN"
        val seg = (p?.get("segment_power")?.asString ?: "R1 /000001300").split("/")
        val kwh = "%.1f".format(Locale.US, price / 1444.7)
        return "$token/$name/${seg[0].trim()}/${seg.getOrElse(1) { "1300" }.trim().trimStart('0')}/$kwh"
    }

    /** METHOD_GET_CEK_TRX_PREPAID_DIGIFLAZZ {accountId, ref_id, customer_no, buyer_sku_code, accesstoken} */
    fun statusPrepaid(c: Call): Reply {
        val (m, t) = ownTrx(c) ?: return Reply.json(jsonOf("error" to true, "message" to "Transaksi tidak ditemukan."))
        return Reply.json(jsonOf(
            "error" to false, "status_no_html" to t.status, "status" to statusHtml(t.status),
            "sn" to t.sn, "date_trx" to stamp.format(Date(t.time)), "message" to t.message,
            "product_name" to t.product_name, "tele" to tele(), "wa" to wa(), "referensi" to t.ref_id,
            "brand" to t.brand, "idpelanggan" to t.customer_no, "price_plus_markup" to rp(t.price),
            "biaya_layanan" to rp(t.admin), "text_cetak_struk" to struk(m, t)))
    }

    /** METHOD_GET_CEK_TRX_PASCA_DIGIFLAZZ {accountId, ref_id, customer_no, buyer_sku_code, accesstoken} */
    fun statusPasca(c: Call): Reply {
        val (m, t) = ownTrx(c) ?: return Reply.json(jsonOf("error" to true, "message" to "Transaksi tidak ditemukan."))
        val tagihan = t.extra.get("tagihan")?.asLong ?: 0L
        return Reply.json(jsonOf(
            "error" to false, "status_no_html" to t.status, "status" to statusHtml(t.status),
            "product_name" to t.product_name, "sn" to t.sn, "date_trx" to stamp.format(Date(t.time)),
            "message" to t.message, "referensi" to t.ref_id, "customer_no_id" to t.customer_no,
            "customer_name" to t.customer_name, "admin_bank" to rp(t.admin), "serial_number" to t.sn,
            "keterangan" to "Periode ${t.extra.get("period")?.asString ?: ""}", "harga" to rp(t.price),
            "tagihan_real" to rp(tagihan), "text_cetak_struk" to struk(m, t)))
    }

    private fun ownTrx(c: Call): Pair<Member, Trx>? {
        val m = store.memberByToken(token(c)) ?: return null
        val ref = c.str("ref_id") ?: return null
        val t = store.trx.firstOrNull { it.member == m.id && it.ref_id == ref } ?: return null
        return m to t
    }

    private fun statusHtml(s: String): String = when (s.lowercase()) {
        "sukses", "success" -> "<font color='#2E7D32'>$s</font>"
        "pending" -> "<font color='#F9A825'>$s</font>"
        else -> "<font color='#C62828'>$s</font>"
    }

    private fun struk(m: Member, t: Trx): String = buildString {
        append(Store.str(store.company.get("nama_perusahaan")) ?: "").append('\n')
        append(m.nama_konter.ifEmpty { m.fullname }).append('\n')
        append("Tanggal : ").append(stamp.format(Date(t.time))).append('\n')
        append("Ref     : ").append(t.ref_id).append('\n')
        append("Produk  : ").append(t.product_name).append('\n')
        append("Tujuan  : ").append(t.customer_no).append('\n')
        if (t.customer_name.isNotEmpty()) append("Nama    : ").append(t.customer_name).append('\n')
        append("SN      : ").append(t.sn).append('\n')
        append("Harga   : ").append(rp(t.price)).append('\n')
        append("Status  : ").append(t.status).append('\n')
    }

    // ------------------------------------------------------------------ bank transfer

    /**
     * METHOD_GET_CEK_NAMA_AKUN_BANK {bank_code, berita_transfer, account_number, nominal, username,
     * accesstoken} → error (boolean), data{nama_pelanggan, nama_bank, kode_bank, nominal, ref1, ref2,
     * id_transaksi_inq, fee}; message when refused.
     */
    fun checkBankAccount(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to true, "message" to msg))
        val m = store.memberByToken(token(c)) ?: return refuse(sessionExpired)
        val code = c.str("bank_code") ?: ""
        val number = c.str("account_number")?.trim() ?: ""
        val nominal = c.str("nominal")?.toLongOrNull() ?: 0L
        val bank = store.array("banks").map { it.asJsonObject }.firstOrNull { it.get("bank_code").asString == code }
            ?: return refuse("Bank tidak dikenal.")
        if (nominal < 10_000) return refuse("Minimal transfer Rp10.000.")
        val acc = store.array("bank_accounts").map { it.asJsonObject }
            .firstOrNull { it.get("bank_code").asString == code && it.get("account_number").asString == number }
            ?: return refuse("Nomor rekening $number di ${bank.get("name").asString} tidak ditemukan.")
        val id = store.newRefId("INQ")
        val data = jsonOf(
            "nama_pelanggan" to acc.get("account_name").asString, "nama_bank" to bank.get("name").asString,
            "kode_bank" to code, "nominal" to nominal.toString(), "ref1" to number,
            "ref2" to (c.str("berita_transfer") ?: ""), "id_transaksi_inq" to id,
            "fee" to bank.get("fee").asLong.toString())
        store.inquiries[id] = Inquiry(id, m.id, "transfer", data, store.now() + 30 * 60_000L)
        return Reply.json(jsonOf("error" to false, "message" to "Rekening ditemukan.", "data" to data))
    }

    /**
     * RestApi.prosesTrxTransferKeServer (ParamProsesTrxTransferBank: accountId, accesstoken, ...,
     * id_transaksi_inq): sends the transfer that inquiry prepared, paying nominal + fee from the balance.
     */
    fun transferBank(c: Call): Reply {
        fun refuse(code: Int, msg: String) = Reply.json(jsonOf("error" to true, "error_code" to code, "message" to msg))
        val m = store.memberByToken(token(c)) ?: return refuse(401, sessionExpired)
        val inq = store.inquiries[any(c, "id_transaksi_inq") ?: ""]
        if (inq == null || inq.member != m.id || inq.kind != "transfer" || inq.expiresAt < store.now()) {
            return refuse(400, "Silakan cek nama rekening tujuan terlebih dahulu.")
        }
        val d = inq.data
        val nominal = d.get("nominal").asString.toLong()
        val fee = d.get("fee").asString.toLong()
        val total = nominal + fee
        if (m.saldo < total) return refuse(402, "Saldo Anda tidak mencukupi. Saldo ${rp(m.saldo)}, total ${rp(total)}.")
        val t = Trx()
        t.tipe_trx = "transfer"
        t.ref_id = store.newRefId("TRF")
        t.brand = "Bank"
        t.product_name = "Transfer ${d.get("nama_bank").asString}"
        t.buyer_sku_code = d.get("kode_bank").asString
        t.customer_no = d.get("ref1").asString
        t.customer_name = d.get("nama_pelanggan").asString
        t.price = total
        t.admin = fee
        t.h2h_name = "Bank Transfer"
        t.saldo_awal = m.saldo
        store.debit(m, total, "Transfer ${rp(nominal)} ke ${t.customer_name} (${d.get("nama_bank").asString})", t.ref_id, "transfer_bank")
        t.saldo_akhir = m.saldo
        t.status = "Sukses"
        t.message = "Transfer ${rp(nominal)} ke ${t.customer_name} (${d.get("nama_bank").asString}) berhasil."
        t.sn = serial()
        t.extra = jsonOf("flip_id" to (100000 + store.trx.size).toString(), "bank_name" to d.get("nama_bank").asString,
            "bank_code" to t.buyer_sku_code, "account_number" to t.customer_no, "account_name" to t.customer_name,
            "amount" to nominal.toString(), "fee" to fee.toString(), "berita" to d.get("ref2").asString)
        store.record(m, t)
        store.inquiries.remove(inq.id)
        return Reply.json(jsonOf(
            "error" to false, "error_code" to 0, "timestamp" to stamp.format(Date(t.time)), "account_id" to m.id,
            "message" to t.message, "flip_id" to t.extra.get("flip_id").asString, "ref_id" to t.ref_id,
            "account_number" to t.customer_no, "account_name" to t.customer_name, "bank_code" to t.buyer_sku_code,
            "status" to "Pending", "amount" to nominal, "fee" to fee))
    }

    /** METHOD_GET_RECENT_TRANSFER_BANK {accesstoken} → error (boolean), data[] {bank_code, recipient_name, account_number} */
    fun recentTransfers(c: Call): Reply {
        val m = store.memberByToken(token(c)) ?: return Reply.json(jsonOf("error" to true, "message" to sessionExpired))
        val seen = HashSet<String>()
        val list = store.historyOf(m, setOf("transfer"), null, null)
            .filter { seen.add(it.buyer_sku_code + "|" + it.customer_no) }
            .take(10)
            .map { jsonOf("bank_code" to it.buyer_sku_code, "recipient_name" to it.customer_name, "account_number" to it.customer_no) }
        return Reply.json(jsonOf("error" to false, "data" to list))
    }

    /** METHOD_GET_CEK_TRX_TRANSFER_BANK {accountId, ref_id, flip_id, account_number, bank_code, accesstoken} */
    fun statusTransferBank(c: Call): Reply {
        val (m, t) = ownTrx(c) ?: return Reply.json(jsonOf("error" to true, "message" to "Transaksi tidak ditemukan."))
        val x = t.extra
        return Reply.json(jsonOf(
            "error" to false, "status_no_html" to t.status, "status" to statusHtml(t.status),
            "bank_name" to (x.get("bank_name")?.asString ?: ""), "atas_nama" to t.customer_name, "message" to t.message,
            "tanggal" to stamp.format(Date(t.time)), "referensi" to t.ref_id, "rekening" to t.customer_no,
            "nominal_trf" to rp(x.get("amount")?.asString?.toLong() ?: 0L), "admin_bank" to rp(t.admin),
            "serial_number" to t.sn, "harga" to rp(t.price), "h2h_name" to t.h2h_name,
            "text_cetak_struk" to struk(m, t)))
    }

    // ------------------------------------------------------------------ deposit (top-up by bank transfer)

    /** METHOD_GET_DATA_PEMBAYARAN_BANK {cmd, accountId} → error, data_bank[] (the ways to top up) */
    fun depositMethods(c: Call): Reply = Reply.json(jsonOf("error" to "false", "data_bank" to h.withBaseArr("deposit_methods", c)))

    private fun depositMethod(mode: String?): JsonObject? = store.array("deposit_methods").map { it.asJsonObject }
        .firstOrNull { it.get("bank_name").asString == mode || it.get("kode_produk").asString == mode || it.get("id").asString == mode }

    /** METHOD_GET_CEK_NAMA_AKUN_BANK_ADMIN {modepembayaran} → data{account_holder, account_number, status, minimal_deposit, fee} */
    fun depositAccount(c: Call): Reply {
        val d = depositMethod(c.str("modepembayaran"))
            ?: return Reply.json(jsonOf("error" to true, "data" to jsonOf("account_holder" to "", "status" to "0")))
        return Reply.json(jsonOf("error" to false, "data" to jsonOf(
            "account_holder" to d.get("bank_holder").asString, "account_number" to d.get("bank_number").asString,
            "status" to d.get("status").asString, "minimal_deposit" to d.get("minimal_deposit").asString,
            "fee" to d.get("fee").asString)))
    }

    /**
     * RestApi.prosesTrxDepositKeServer (ParamProsesTrxDeposit: accountId, accesstoken, username,
     * password, clientId, modepembayaran, jumlah, fee, kode_produk, mode): a top-up request waiting
     * for the member's bank transfer (amount + a unique code); [BackendStub.confirmDeposit] books it.
     */
    fun deposit(c: Call): Reply {
        fun refuse(code: Int, msg: String) = Reply.json(jsonOf("error" to true, "error_code" to code, "error_description" to msg))
        val m = store.memberByToken(token(c)) ?: return refuse(401, sessionExpired)
        val d = depositMethod(any(c, "modepembayaran", "kode_produk")) ?: return refuse(404, "Metode pembayaran tidak tersedia.")
        if (d.get("status").asString != "1") return refuse(503, "Topup deposit ${d.get("bank_name").asString} sedang gangguan.")
        val jumlah = any(c, "jumlah", "amount")?.toDoubleOrNull()?.toLong() ?: 0L
        val min = d.get("minimal_deposit").asString.toLong()
        if (jumlah < min) return refuse(400, "Mohon maaf minimal topup deposit sebesar ${rp(min)}.")
        if (store.trx.any { it.member == m.id && it.tipe_trx == "deposit" && it.status == "Pending" }) {
            return refuse(409, "Masih ada topup deposit yang belum dibayar. Selesaikan atau tunggu hingga kadaluarsa.")
        }
        val unique = 100L + store.random.nextInt(900)
        val fee = d.get("fee").asString.toDoubleOrNull()?.toLong() ?: 0L
        val t = Trx()
        t.tipe_trx = "deposit"
        t.ref_id = store.newRefId("DEP")
        t.brand = d.get("bank_name").asString
        t.product_name = "Topup Deposit ${d.get("bank_name").asString}"
        t.buyer_sku_code = d.get("kode_produk").asString
        t.customer_no = d.get("bank_number").asString
        t.customer_name = d.get("bank_holder").asString
        t.price = jumlah + fee + unique
        t.admin = fee
        t.status = "Pending"
        t.message = "Silakan transfer tepat ${rp(t.price)} ke ${t.brand} ${t.customer_no} a.n. ${t.customer_name}."
        t.saldo_awal = m.saldo
        t.saldo_akhir = m.saldo
        t.extra = jsonOf("jumlah" to jumlah, "mode" to (c.str("mode") ?: ""), "link_img" to (d.get("link_img")?.asString ?: ""),
            "keterangan" to (d.get("keterangan")?.asString ?: "Transfer <b>jumlahnya</b> ke rekening <b>kodepembayarannya</b>."),
            "batas" to store.now() + 24 * 3_600_000L)
        store.record(m, t)
        println("[backend] topup ${t.ref_id} ${m.username} menunggu transfer ${rp(t.price)} (BackendStub.confirmDeposit(\"${t.ref_id}\"))")
        return Reply.json(jsonOf(
            "error" to false, "error_code" to 0, "timestamp" to stamp.format(Date(t.time)), "account_id" to m.id,
            "error_description" to t.message, "ref_id" to t.ref_id, "account_number" to t.customer_no,
            "bank_code" to t.buyer_sku_code, "account_name" to t.customer_name, "status" to t.status, "amount" to t.price))
    }

    /** Books a waiting top-up (what the admin does when the bank transfer arrives). */
    fun confirmDeposit(refId: String): Boolean {
        val t = store.trx.firstOrNull { it.ref_id == refId && it.tipe_trx == "deposit" && it.status == "Pending" } ?: return false
        val m = store.memberById(t.member) ?: return false
        val jumlah = t.extra.get("jumlah").asLong
        t.saldo_awal = m.saldo
        store.credit(m, jumlah, "Topup deposit ${t.brand}", t.ref_id, "deposit")
        t.saldo_akhir = m.saldo
        t.status = "Sukses"
        t.message = "Topup deposit ${rp(jumlah)} berhasil."
        return true
    }

    /** METHOD_GET_CEK_TRX_DEPOSIT {accountId, ref_id, act, modepembayaran, accesstoken} */
    fun statusDeposit(c: Call): Reply {
        val (_, t) = ownTrx(c) ?: return Reply.json(jsonOf("error" to true, "message" to "Transaksi tidak ditemukan."))
        val batas = t.extra.get("batas")?.asLong ?: t.time
        if (t.status == "Pending" && batas < store.now()) {
            t.status = "Gagal"; t.message = "Waktu pembayaran habis."
        }
        val left = Math.max(0L, (batas - store.now()) / 60_000) // whole minutes, as DetailTransaksiDeposit reads it
        return Reply.json(jsonOf(
            "error" to false, "status_no_html" to t.status, "status" to statusHtml(t.status), "bank_name" to t.brand,
            "message" to t.message, "sisa_waktu" to left.toString(), "account_number" to t.customer_no,
            "amount" to rp(t.price), "recipient_name" to t.customer_name,
            "batas_waktu" to stamp.format(Date(batas)), "keterangan" to (t.extra.get("keterangan")?.asString ?: ""),
            "link_img" to h.base(c, t.extra.get("link_img")?.asString ?: "")))
    }

    // ------------------------------------------------------------------ balance transfer between members

    /** METHOD_GET_CEK_NAMA_AKUN {phone} → data{account_holder ("" when unknown), account_number, status, minimal_transfer} */
    fun checkMember(c: Call): Reply {
        val r = store.memberByUsername(c.str("phone"))
        return Reply.json(jsonOf("error" to (r == null), "data" to jsonOf(
            "account_holder" to (r?.fullname ?: ""), "account_number" to (r?.username ?: ""),
            "status" to (r?.status ?: "0"),
            "minimal_transfer" to (Store.str(store.company.get("minimal_transfer")) ?: "10000"))))
    }

    /**
     * RestApi.prosesTrxTransferDepositKeServer (ParamProsesTrxTransferDeposit: accountId, token,
     * username, password, clientId, nomortujuan, keterangan, jumlah): moves balance to another member.
     */
    fun transferDeposit(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to true, "error_description" to msg))
        val m = store.memberByToken(token(c)) ?: return refuse(sessionExpired)
        val to = store.memberByUsername(any(c, "nomortujuan", "phone")) ?: return refuse("Nomor tujuan tidak terdaftar.")
        if (to.id == m.id) return refuse("Tidak bisa transfer ke akun sendiri.")
        if (to.status != "1") return refuse("Akun tujuan tidak aktif.")
        val jumlah = any(c, "jumlah", "amount")?.toDoubleOrNull()?.toLong() ?: 0L
        val min = Store.str(store.company.get("minimal_transfer"))?.toLongOrNull() ?: 10_000L
        if (jumlah <= 0 || (jumlah < min && m.masteradmin != "yes")) return refuse("Mohon maaf minimal transfer sebesar ${rp(min)}.")
        if (m.saldo < jumlah) return refuse("Saldo Anda tidak mencukupi. Saldo ${rp(m.saldo)}.")
        val ref = store.newRefId("TDP")
        val note = c.str("keterangan") ?: ""
        val out = Trx().apply {
            tipe_trx = "transfer_deposit"; ref_id = ref; brand = "Deposit"; product_name = "Transfer Deposit"
            customer_no = to.username; customer_name = to.fullname; price = jumlah; status = "Sukses"
            message = "Transfer deposit ${rp(jumlah)} ke ${to.fullname} (${to.username}) berhasil."
            extra = jsonOf("type_trf" to "debit", "keterangan" to note)
        }
        out.saldo_awal = m.saldo
        store.debit(m, jumlah, "Transfer deposit ke ${to.fullname} ${to.username}", ref, "transfer_deposit")
        out.saldo_akhir = m.saldo
        store.record(m, out)
        val inn = Trx().apply {
            tipe_trx = "transfer_deposit"; ref_id = ref; brand = "Deposit"; product_name = "Terima Deposit"
            customer_no = m.username; customer_name = m.fullname; price = jumlah; status = "Sukses"
            message = "Terima deposit ${rp(jumlah)} dari ${m.fullname} (${m.username})."
            extra = jsonOf("type_trf" to "credit", "keterangan" to note)
        }
        inn.saldo_awal = to.saldo
        store.credit(to, jumlah, "Terima deposit dari ${m.fullname} ${m.username}", ref, "transfer_deposit")
        inn.saldo_akhir = to.saldo
        store.record(to, inn)
        return Reply.json(jsonOf("error" to false, "error_description" to out.message, "data" to jsonOf(
            "ref_id" to ref, "timestamp" to stamp.format(Date(out.time)), "account_number" to to.username,
            "account_name" to to.fullname, "status" to "Sukses", "amount" to jumlah)))
    }

    /** METHOD_GET_CEK_TRX_TRANSFER_DEPOSIT {accountId, ref_id, act, accesstoken} → status_no_html ("success"), status, message, type_trf */
    fun statusTransferDeposit(c: Call): Reply {
        val (_, t) = ownTrx(c) ?: return Reply.json(jsonOf("error" to true, "message" to "Transaksi tidak ditemukan."))
        val s = if (t.status == "Sukses") "success" else t.status.lowercase()
        return Reply.json(jsonOf("error" to false, "status_no_html" to s, "status" to statusHtml(t.status),
            "message" to t.message, "type_trf" to (t.extra.get("type_trf")?.asString ?: "debit")))
    }

    // ------------------------------------------------------------------ histories

    /**
     * The history lists {cmd, phone, date_from, date_to, accesstoken}: only the caller's own
     * transactions of the kinds [types] (null = all) in the date range, newest first, as history_trx[].
     */
    fun history(c: Call, types: Set<String>?, errorAsBoolean: Boolean = false): Reply {
        val m = store.memberByToken(token(c))
            ?: return Reply.json(jsonOf("error" to if (errorAsBoolean) true else "true", "message" to sessionExpired))
        val (from, to) = h.dateRange(c)
        val phone = c.str("phone")?.trim() ?: ""
        val list = store.historyOf(m, types, from, to).filter { phone.isEmpty() || it.customer_no.contains(phone) }
        return Reply.json(jsonOf("error" to if (errorAsBoolean) false else "false", "history_trx" to list.map { row(c, it) }))
    }

    private fun row(c: Call, t: Trx): JsonObject {
        val o = h.trxJson(t)
        when (t.tipe_trx) {
            "transfer" -> {
                o.addProperty("bank_name", t.extra.get("bank_name")?.asString ?: "")
                o.addProperty("amount", t.extra.get("amount")?.asString ?: t.price.toString())
                o.addProperty("timestamp", stamp.format(Date(t.time)))
            }
            "deposit" -> {
                o.addProperty("amount", t.price.toString())
                o.addProperty("bank_code", t.buyer_sku_code)
                o.addProperty("account_number", t.customer_no)
                o.addProperty("recipient_name", t.customer_name)
                o.addProperty("timestamp", stamp.format(Date(t.time)))
                o.addProperty("bank_name", t.brand)
                o.addProperty("link_img", h.base(c, t.extra.get("link_img")?.asString ?: ""))
            }
            "transfer_deposit" -> {
                o.addProperty("amount", t.price.toString())
                o.addProperty("account_number", t.customer_no)
                o.addProperty("recipient_name", t.customer_name)
                o.addProperty("timestamp", stamp.format(Date(t.time)))
            }
        }
        if (!o.has("account_number")) o.addProperty("account_number", t.customer_no)
        if (!o.has("account_name")) o.addProperty("account_name", t.customer_name)
        if (!o.has("flip_id")) o.addProperty("flip_id", "")
        return o
    }

    /** METHOD_GET_DATA_HISTORY_MUTASI_SALDO {cmd, phone, date_from, date_to, accesstoken} → error, data_mutasi[] (those whose description holds phone) */
    fun mutasi(c: Call): Reply {
        val m = store.memberByToken(token(c)) ?: return Reply.json(jsonOf("error" to "true", "message" to sessionExpired))
        val (from, to) = h.dateRange(c)
        val phone = c.str("phone")?.trim() ?: ""
        val list = store.mutasi.filter { it.member == m.id && (from == null || it.time >= from) && (to == null || it.time < to) }
            .filter { phone.isEmpty() || it.keterangan.contains(phone, true) }
            .sortedByDescending { it.time }
            .map {
                jsonOf("id" to it.id.toString(), "account_id" to m.id, "amount" to it.amount.toString(),
                    "mutasi" to it.mutasi, "keterangan" to it.keterangan, "ref_id" to it.ref_id, "type" to it.type,
                    "dates" to stamp.format(Date(it.time)), "saldo_awal" to it.saldo_awal.toString(),
                    "saldo_akhir" to it.saldo_akhir.toString())
            }
        return Reply.json(jsonOf("error" to "false", "data_mutasi" to list))
    }

    /** METHOD_GET_DATA_DOWNLINE {cmd, phone, user_id, accesstoken} → error, data_downline[] of the caller's own downlines */
    fun downlines(c: Call): Reply {
        val m = store.memberByToken(token(c)) ?: return Reply.json(jsonOf("error" to "true", "message" to sessionExpired))
        val q = c.str("phone")?.trim() ?: ""
        // user_id: the caller or one of the downlines below the caller (ListDataDownline "lihat_sub_downline")
        fun below(x: Member): List<Member> = store.downlines(x).flatMap { listOf(it) + below(it) }
        val whose = store.memberById(c.str("user_id"))?.takeIf { it.id == m.id || it in below(m) } ?: m
        val all = store.downlines(whose)
        val totalUsers = all.size.toString()
        val totalDeposit = all.sumOf { it.saldo }.toString()
        val list = all.filter { q.isEmpty() || it.username.contains(q) || it.fullname.contains(q, true) }
            .map {
                jsonOf("status_count" to (if (it.status == "1") "1" else "0"), "iduser" to it.id, "phone" to it.username, "nama" to it.fullname,
                    "deposit" to it.saldo.toString(), "status" to it.status, "tgl_joint" to "",
                    "keterangan" to it.level_user, "referral_id" to it.referral_id,
                    "text_info" to "${it.fullname} (${it.username})", "total_users" to totalUsers, "total_deposit" to totalDeposit)
            }
        return Reply.json(jsonOf("error" to "false", "data_downline" to list))
    }
}
