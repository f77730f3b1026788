/*
 * STAND-IN for the app's own server and for the hotspot router (not part of the app): the Wi-Fi
 * hotspot packages, buying one from the balance (rec_redeem), logging a device in with the
 * voucher (login_voucher), and the router's own pages that HotspotActivity opens by a fixed
 * address (login?user=..&password=.., status2.html).
 */
package stub.backend

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Hotspot(val store: Store) {
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    /** the member logged in at the router (the router sees one device here) */
    private var routerUser: String? = null

    /** METHOD_GET_DATA_PAKET_INTERNET: GET → error, datapaket[] {idpaket, namapaket, hargapaket, textharga, cashback, keterangan, img} */
    fun packages(c: Call): Reply = Reply.json(jsonOf("error" to "false",
        "datapaket" to Handlers.withBase(store.array("hotspot_packages"), c.base)))

    /**
     * BACKEND_URL + "rec_redeem" {username, mac_address, ip_address, to_address, deviceName, deviceMan,
     * idpaket, gift_name, points, Current_Date, accesstoken}: pays the package from the balance and
     * opens the member's voucher (the app's own phone number and password) for its duration.
     */
    fun buy(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to "true", "error_msg" to msg))
        val m = store.memberByToken(c.str("accesstoken")) ?: return refuse("Session habis! Mohon untuk login ulang.")
        val p = store.array("hotspot_packages").map { it.asJsonObject }
            .firstOrNull { it.get("idpaket").asString == c.str("idpaket") } ?: return refuse("Paket tidak ditemukan.")
        val price = p.get("hargapaket").asLong
        if (m.saldo < price) return refuse("Saldo Anda tidak mencukupi untuk paket ${p.get("namapaket").asString}.")
        val t = Trx()
        t.tipe_trx = "hotspot"
        t.ref_id = store.newRefId("HSP")
        t.brand = "Hotspot"
        t.product_name = p.get("namapaket").asString
        t.buyer_sku_code = "HOTSPOT" + p.get("idpaket").asString
        t.customer_no = c.str("mac_address") ?: ""
        t.price = price
        t.saldo_awal = m.saldo
        store.debit(m, price, "Paket hotspot ${t.product_name}", t.ref_id, "hotspot")
        t.saldo_akhir = m.saldo
        val hours = p.get("jam")?.asLong ?: 24L
        m.hotspot_until = Math.max(m.hotspot_until, store.now()) + hours * 3_600_000L
        t.status = "Sukses"
        t.message = "Paket ${t.product_name} aktif sampai ${stamp.format(Date(m.hotspot_until))}."
        store.record(m, t)
        return Reply.json(jsonOf("error" to "false", "error_msg" to t.message + " Login hotspot dengan nomor HP dan password aplikasi Anda."))
    }

    /** BACKEND_URL + "login_voucher" {v_username, v_password, mac_address, ...} → error, v_username, v_password, keterangan */
    fun loginVoucher(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to "true", "keterangan" to msg))
        val m = store.memberByUsername(c.str("v_username")) ?: return refuse("Voucher tidak terdaftar.")
        if (!m.password.equals(c.str("v_password") ?: "", ignoreCase = true)) return refuse("Password voucher salah.")
        if (m.hotspot_until < store.now()) return refuse("Paket hotspot Anda tidak aktif. Silakan beli paket.")
        routerUser = m.id
        return Reply.json(jsonOf("error" to "false", "v_username" to m.username, "v_password" to m.password,
            "keterangan" to "Login hotspot berhasil. Aktif sampai ${stamp.format(Date(m.hotspot_until))}."))
    }

    /** the router's login page: login?user=..&password=.. */
    fun routerLogin(c: Call): Reply {
        val m = store.memberByUsername(c.query["user"])
        val ok = m != null && m.password.equals(c.query["password"] ?: "", true) && m.hotspot_until >= store.now()
        if (ok) routerUser = m!!.id
        val body = if (ok) "<h3>Anda sudah terhubung</h3><p>${m!!.fullname}, aktif sampai ${stamp.format(Date(m.hotspot_until))}.</p>"
        else "<h3>Login gagal</h3><p>Voucher salah atau paket tidak aktif.</p>"
        return html(body)
    }

    /** the router's logout page: logout?user=..&password=.. ends that member's session at the router */
    fun routerLogout(c: Call): Reply {
        val m = store.memberByUsername(c.query["user"])
        val ok = m != null && m.id == routerUser && m.password.equals(c.query["password"] ?: "", true)
        if (ok) routerUser = null
        return html(if (ok) "<h3>Anda sudah logout</h3>" else "<h3>Logout gagal</h3><p>Anda belum login.</p>")
    }

    /** the router's status page: status2.html (reports to the app's JS interface "Android") */
    fun routerStatus(c: Call): Reply {
        val m = store.memberById(routerUser)?.takeIf { it.hotspot_until >= store.now() }
        val status = if (m != null) "login aktif" else "belum login"
        val info = Store.str(store.company.get("info_hotspot")) ?: ""
        return html("<p>Status: $status</p>" + (if (m != null) "<p>${m.username}</p>" else "") +
            "<script>if (window.Android) { Android.getUserHotspot('${m?.username ?: ""}', '', '127.0.0.1', '$info'); " +
            "Android.getStatusLogin('$status'); Android.getWifi('yes'); }</script>" +
            (if (m != null) "<a href='#' onclick=\"Android.getLogout('logout')\">Logout</a>"
            else "<a href='#' onclick=\"Android.getLogin('login')\">Login</a>"))
    }

    private fun html(body: String) = Reply(200,
        "<!DOCTYPE html><html><head><meta charset='utf-8'><title>Hotspot</title></head><body>$body</body></html>".toByteArray(),
        "text/html; charset=utf-8")
}
