/*
 * STAND-IN for the app's own server (not part of the app): the region lists of the KYC form
 * (FormKyc), plain JSON files under BACKEND_URL + "api/v3/data_indonesia_json/" (provinsi.json,
 * kabupaten/<id>.json, kecamatan/<id>.json, kelurahan/<id>.json), seeded from "wilayah" in
 * backend-data.json. The KYC submission itself (METHOD_POST_KYC: the photos and the form) is
 * answered by HandlersMisc.postKyc.
 */
package stub.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class HandlersKyc(val store: Store) {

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
}
