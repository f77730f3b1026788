/*
 * STAND-IN for the app's own server (not part of the app): the in-memory state of the backend
 * stand-in that tests and the start command run in-process. It is seeded from the plain data file
 * stubs/backend/backend-data.json and changed only by the calls the app makes.
 */
package stub.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One member (agent) of the network. The phone number is the login name (`username`). */
class Member {
    var id: String = ""
    var username: String = ""
    var password: String = ""
    var pin: String? = null
    var sso_password: String? = null
    var fullname: String = ""
    var email: String = ""
    var email_verified: String = "1"
    var saldo: Long = 0
    var bonus: Long = 0
    var poin: Long = 0
    var status: String = "1"
    var level_user: String = "free"
    var upgrade: String = "0"
    var package_id: String = "0"
    var masteradmin: String = "0"
    var address: String = ""
    var referral_id: String = ""
    var upline: String? = null
    var nama_konter: String = ""
    var foto_profile: String = ""
    var bisasetinglabadownline: String = "0"
    var id_lokasi_rajaongkir: String = ""
    var label_lokasi_rajaongkir: String = ""
    var token_fcm: String? = null
    var hotspot_until: Long = 0
    var cart: MutableList<JsonObject> = mutableListOf()
    var inbox: MutableList<JsonObject> = mutableListOf()
}

/** One recorded transaction; every field the history screens read, as the server sends them. */
class Trx {
    var member: String = ""          // Member.id of the member who made it
    var time: Long = 0               // epoch millis
    var tipe_trx: String = "prepaid" // prepaid, pasca, transfer (bank), deposit, transfer_deposit, ...
    var ref_id: String = ""
    var brand: String = ""
    var product_name: String = ""
    var buyer_sku_code: String = ""
    var customer_no: String = ""
    var customer_name: String = ""
    var price: Long = 0
    var admin: Long = 0
    var status: String = "Sukses"
    var message: String = ""
    var rc: String = "00"
    var sn: String = ""
    var h2h_name: String = ""
    var laba_upline: Long = 0
    var saldo_awal: Long = 0
    var saldo_akhir: Long = 0
    var extra: JsonObject = JsonObject()
}

/** One change of a member's balance (saldo), for the balance statement. */
class Mutasi {
    var member: String = ""
    var id: Long = 0
    var amount: Long = 0
    var mutasi: String = "Debit"     // Debit or Kredit
    var keterangan: String = ""
    var ref_id: String = ""
    var type: String = ""
    var time: Long = 0
    var saldo_awal: Long = 0
    var saldo_akhir: Long = 0
}

/** A bill or bank-account inquiry the member made, to be paid by the following transaction. */
class Inquiry(val id: String, val member: String, val kind: String, val data: JsonObject, val expiresAt: Long)

class Session(val token: String, val memberId: String, val expiresAt: Long)

class Code(val code: String, val purpose: String, val expiresAt: Long)

/** A package purchase ("join") waiting for its bank transfer. */
class PackageJoin {
    var member: String = ""
    var ref_id: String = ""
    var package_id: String = "0"
    var total_amount: Long = 0
    var bank_name: String = ""
    var bank_number: String = ""
    var bank_holder: String = ""
    var status: String = "pending"
}

/** What every handler answers for an unknown or expired token. */
const val sessionExpired = "Session habis! Mohon untuk login ulang."

/** Everything the stand-in knows. All access goes through `synchronized(store)`. */
class Store(val data: JsonObject) {
    val random = SecureRandom()
    val members: MutableList<Member> = mutableListOf()
    val trx: MutableList<Trx> = mutableListOf()
    val joins: MutableList<PackageJoin> = mutableListOf()
    val mutasi: MutableList<Mutasi> = mutableListOf()
    val inquiries: MutableMap<String, Inquiry> = HashMap()
    /** bills (postpaid) paid here: buyer_sku_code|customer_no|period */
    val paidBills: MutableSet<String> = HashSet()
    val sessions: MutableMap<String, Session> = HashMap()
    /** one-time codes by the key they were sent to (phone number or e-mail address) */
    val codes: MutableMap<String, Code> = HashMap()
    /** the last code sent to each key, kept after use so that tests can read it */
    val lastCodes: MutableMap<String, String> = HashMap()

    /** minutes added to the real clock: lets a test let tokens and codes expire */
    var clockOffsetMillis: Long = 0
    fun now(): Long = System.currentTimeMillis() + clockOffsetMillis

    val tokenTtlMillis: Long = (data.get("token_ttl_minutes")?.asLong ?: 1440L) * 60_000L
    val otpTtlMillis: Long = (data.get("otp_ttl_seconds")?.asLong ?: 300L) * 1000L
    val company: JsonObject = data.getAsJsonObject("company") ?: JsonObject()

    init {
        val gson = Gson()
        data.getAsJsonArray("members")?.forEach { members.add(gson.fromJson(it, Member::class.java)) }
        val day = 86_400_000L
        val startOfToday = startOfDay(System.currentTimeMillis())
        data.getAsJsonArray("history")?.forEach { e ->
            val o = e.asJsonObject
            val t = gson.fromJson(o, Trx::class.java)
            // seeds give their date as days before today and a time of day, so they stay recent
            val daysAgo = o.get("days_ago")?.asLong ?: 0L
            val hm = (o.get("at")?.asString ?: "09:00").split(":")
            t.time = startOfToday - daysAgo * day + hm[0].toLong() * 3_600_000L + hm[1].toLong() * 60_000L
            trx.add(t)
        }
        data.getAsJsonArray("package_joins")?.forEach { joins.add(gson.fromJson(it, PackageJoin::class.java)) }
    }

    fun memberByUsername(username: String?): Member? {
        if (username.isNullOrBlank()) return null
        val u = normalizePhone(username)
        return members.firstOrNull { normalizePhone(it.username) == u }
    }

    fun memberById(id: String?): Member? = members.firstOrNull { it.id == id }

    /** The member whose unexpired token this is, or null (unknown, blank or expired token). */
    fun memberByToken(token: String?): Member? {
        if (token.isNullOrBlank()) return null
        val s = sessions[token] ?: return null
        if (s.expiresAt < now()) {
            sessions.remove(token)
            return null
        }
        return memberById(s.memberId)
    }

    fun issueToken(m: Member): String {
        val bytes = ByteArray(24)
        random.nextBytes(bytes)
        val token = bytes.joinToString("") { "%02x".format(it) }
        sessions[token] = Session(token, m.id, now() + tokenTtlMillis)
        return token
    }

    /** Issues a fresh six-digit code for [key] and writes it to the log, where a person reads it. */
    fun issueCode(key: String, purpose: String, label: String): String {
        var code: String
        do {
            code = "%06d".format(random.nextInt(1_000_000))
        } while (code == "123456") // the app pre-fills 123456 on devices outside Indonesia
        codes[key] = Code(code, purpose, now() + otpTtlMillis)
        lastCodes[key] = code
        println("[backend] $label untuk $key: $code (berlaku ${otpTtlMillis / 1000} detik)")
        return code
    }

    /** null when the code is right (and then it is used up), else the reason it is refused. */
    fun checkCode(key: String, purpose: String, given: String?): String? {
        val c = codes[key]
        if (c == null || c.purpose != purpose) return "Kode OTP belum dikirim, silakan minta kode OTP."
        if (c.expiresAt < now()) {
            codes.remove(key)
            return "Kode OTP sudah kadaluarsa, silakan kirim ulang OTP."
        }
        if (given == null || given.trim() != c.code) return "Kode OTP salah!"
        codes.remove(key)
        return null
    }

    fun newRefId(prefix: String): String {
        val stamp = SimpleDateFormat("yyMMddHHmmss", Locale.US).format(Date(now()))
        return prefix + stamp + "%04d".format(random.nextInt(10_000))
    }

    fun downlines(m: Member): List<Member> = members.filter { it.upline != null && it.upline == m.referral_id }

    /** Records a transaction of [m] and keeps it for the histories. */
    fun record(m: Member, t: Trx): Trx {
        t.member = m.id
        if (t.time == 0L) t.time = now()
        trx.add(t)
        return t
    }

    /** Takes [amount] from the member's balance and writes it to the statement. */
    fun debit(m: Member, amount: Long, keterangan: String, refId: String, type: String) = move(m, -amount, keterangan, refId, type)

    /** Adds [amount] to the member's balance and writes it to the statement. */
    fun credit(m: Member, amount: Long, keterangan: String, refId: String, type: String) = move(m, amount, keterangan, refId, type)

    private fun move(m: Member, delta: Long, keterangan: String, refId: String, type: String): Mutasi {
        val x = Mutasi()
        x.member = m.id
        x.id = (mutasi.size + 1).toLong()
        x.amount = Math.abs(delta)
        x.mutasi = if (delta < 0) "Debit" else "Kredit"
        x.keterangan = keterangan
        x.ref_id = refId
        x.type = type
        x.time = now()
        x.saldo_awal = m.saldo
        m.saldo += delta
        x.saldo_akhir = m.saldo
        mutasi.add(x)
        return x
    }

    fun historyOf(m: Member, types: Set<String>?, from: Long?, to: Long?): List<Trx> =
        trx.filter { it.member == m.id }
            .filter { types == null || it.tipe_trx in types }
            .filter { from == null || it.time >= from }
            .filter { to == null || it.time < to }
            .sortedByDescending { it.time }

    fun array(name: String): JsonArray = data.getAsJsonArray(name) ?: JsonArray()

    companion object {
        fun normalizePhone(p: String): String {
            val digits = p.trim().replace(Regex("[^0-9+]"), "")
            return when {
                digits.startsWith("+62") -> "0" + digits.substring(3)
                digits.startsWith("62") && digits.length > 9 -> "0" + digits.substring(2)
                else -> digits
            }
        }

        fun startOfDay(millis: Long): Long {
            val c = java.util.Calendar.getInstance()
            c.timeInMillis = millis
            c.set(java.util.Calendar.HOUR_OF_DAY, 0)
            c.set(java.util.Calendar.MINUTE, 0)
            c.set(java.util.Calendar.SECOND, 0)
            c.set(java.util.Calendar.MILLISECOND, 0)
            return c.timeInMillis
        }

        /** The seed data: [file] if given, else -Dppob.backend.data, else stubs/backend/backend-data.json. */
        fun load(file: File?): Store {
            val f = file
                ?: System.getProperty("ppob.backend.data")?.let { File(it) }
                ?: findDefault()
            val text = f.readText(Charsets.UTF_8)
            return Store(JsonParser.parseString(text).asJsonObject)
        }

        private fun findDefault(): File {
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                val f = File(dir, "stubs/backend/backend-data.json")
                if (f.isFile) return f
                dir = dir.parentFile
            }
            throw IllegalStateException("stubs/backend/backend-data.json not found (set -Dppob.backend.data)")
        }

        fun str(e: JsonElement?): String? = if (e == null || e.isJsonNull) null else if (e.isJsonPrimitive) e.asString else e.toString()
    }
}
