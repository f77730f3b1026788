/*
 * STAND-IN for the app's own server (not part of the app): the KYC (account upgrade) calls.
 * UpgradeActivity uploads each photo of its missions at once (app/postDataKyc with one photo and
 * the other fields empty); FormKyc sends the member's data with the photo fields "null". The
 * stand-in keeps the photos and the data for the member, refuses a form while the selfie or the
 * ID-card photo is missing or a field is empty, and marks an accepted submission as waiting for
 * the admin's approval (upgrade "2", which data_user then answers). FormKyc's region lists are
 * plain JSON files under BACKEND_URL + "api/v3/data_indonesia_json/", seeded from "wilayah" in
 * backend-data.json.
 */
package stub.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Base64
import java.util.WeakHashMap

/** What a member has sent for the upgrade: the photos (JPEG/PNG bytes by field) and the form. */
class KycRecord {
    val photos: MutableMap<String, ByteArray> = HashMap()
    var form: JsonObject? = null
    var submittedAt: Long = 0
}

private val kycByStore = WeakHashMap<Store, MutableMap<String, KycRecord>>()

/** The KYC records of this stand-in, by Member.id (kept beside the Store, which has no field for them). */
val Store.kyc: MutableMap<String, KycRecord>
    get() = synchronized(kycByStore) { kycByStore.getOrPut(this) { HashMap() } }

class HandlersKyc(val store: Store) {

    private val sessionExpired = "Session habis! Mohon untuk login ulang."

    private val photoFields = linkedMapOf(
        "decodedselfie" to "Foto selfie", "decodedktp" to "Foto KTP", "decodedselfiektp" to "Foto selfie dengan KTP")

    private val formFields = linkedMapOf(
        "namatoko" to "Nama toko", "namaktp" to "Nama sesuai KTP", "ibukandung" to "Nama ibu kandung",
        "provinsi" to "Provinsi", "kabupaten" to "Kabupaten", "kecamatan" to "Kecamatan", "kelurahan" to "Kelurahan",
        "alamatktp" to "Alamat sesuai KTP", "tgllahir" to "Tanggal lahir", "jeniskelamin" to "Jenis kelamin")

    /**
     * METHOD_POST_KYC (app/postDataKyc): {username, accesstoken, password, decodedselfie, decodedktp,
     * decodedselfiektp (Base64 JPEG or "null"), namatoko, namaktp, ibukandung, provinsi, kabupaten,
     * kecamatan, kelurahan, alamatktp, tgllahir, jeniskelamin} → error "true"|"false", keterangan.
     */
    fun postKyc(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to "true", "keterangan" to msg))
        val m = store.memberByToken(c.str("accesstoken")) ?: return refuse(sessionExpired)
        val rec = store.kyc.getOrPut(m.id) { KycRecord() }

        val photos = photoFields.keys.mapNotNull { f -> c.str(f)?.takeIf { it.isNotBlank() && it != "null" }?.let { f to it } }
        if (photos.isNotEmpty()) {
            for ((field, text) in photos) {
                val bytes = try { Base64.getMimeDecoder().decode(text) } catch (e: IllegalArgumentException) { null }
                if (bytes == null || !isImage(bytes)) return refuse("${photoFields[field]} tidak dapat dibaca, silakan ulangi.")
                rec.photos[field] = bytes
            }
            println("[backend] KYC ${m.username}: ${photos.joinToString { photoFields[it.first]!! }} diterima")
            return Reply.json(jsonOf("error" to "false", "keterangan" to "Foto berhasil diupload."))
        }

        val missing = listOf("decodedselfie", "decodedktp").filter { it !in rec.photos }
        if (missing.isNotEmpty()) {
            return refuse("${missing.joinToString(" dan ") { photoFields[it]!! }} belum diupload. Selesaikan misi foto terlebih dahulu.")
        }
        val form = JsonObject()
        for ((field, label) in formFields) {
            val v = c.str(field)?.trim().orEmpty()
            if (v.isEmpty() || v == "null") return refuse("$label belum diisi.")
            form.addProperty(field, v)
        }
        rec.form = form
        rec.submittedAt = store.now()
        m.upgrade = "2"
        println("[backend] KYC ${m.username}: data upgrade diterima, menunggu verifikasi admin")
        return Reply.json(jsonOf("error" to "false", "keterangan" to "Data upgrade berhasil dikirim, menunggu verifikasi admin."))
    }

    /**
     * FormKyc's region lists (GET, no body): provinsi.json, kabupaten/<id>.json, kecamatan/<id>.json,
     * kelurahan/<id>.json → [{id, nama}]; an unknown file is a 404, as a missing static file is.
     */
    fun regions(c: Call): Reply {
        val w = store.data.getAsJsonObject("wilayah") ?: JsonObject()
        val rest = c.path.removePrefix("api/v3/data_indonesia_json/")
        val list: JsonElement? = if (rest == "provinsi.json") {
            w.get("provinsi")
        } else {
            val level = rest.substringBefore('/')
            val file = rest.substringAfter('/', "")
            if (level in setOf("kabupaten", "kecamatan", "kelurahan") && file.endsWith(".json") && !file.contains('/')) {
                w.getAsJsonObject(level)?.get(file.removeSuffix(".json"))
            } else null
        }
        return if (list != null && list.isJsonArray) Reply.json(list) else Reply.json(JsonArray(), 404)
    }

    private fun isImage(b: ByteArray): Boolean =
        (b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()) ||
            (b.size > 8 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() && b[2] == 'N'.code.toByte() && b[3] == 'G'.code.toByte())
}
