/*
 * STAND-IN for the app's own server (not part of the app): sign-up and the password calls of the
 * login area: RestApi.signUpUser (SignupActivity, AddDownlineActivity), METHOD_REQUEST_OTP
 * (ResetPasswordActivity: a code to reset a forgotten password) and METHOD_VERIFY_PASSWORD
 * (UpdatePasswordActivity: the old password, then the new one). Answers in the fields the app reads.
 */
package stub.backend

class HandlersLogin(val store: Store) {


    /** key_reset_password handed out per member id, good for one password change */
    private val resetKeys = HashMap<String, String>()

    private fun newKey(m: Member): String {
        val bytes = ByteArray(16)
        store.random.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }.also { resetKeys[m.id] = it }
    }

    /**
     * RestApi.signUpUser (UserSignUpInfo: username, fullname, email, address, city, password,
     * clientId, device_id, referral_id = the upline's code) → ResponseUserSignUpInfo {error,
     * error_code, accessToken, accountId, error_description, account[]{username, fullname, email,
     * referral_id}}. The new member is signed in at once (a token), with no PIN yet.
     */
    fun signup(c: Call): Reply {
        fun refuse(code: Int, msg: String) = Reply.json(jsonOf(
            "error" to true, "error_code" to code, "error_description" to msg, "account" to emptyList<Any>()))
        val phone = Store.normalizePhone(c.str("username") ?: "")
        val fullname = c.str("fullname")?.trim() ?: ""
        val password = c.str("password") ?: ""
        if (phone.length < 9 || fullname.isEmpty() || password.isEmpty()) {
            return refuse(1, "Nomor handphone, nama lengkap, dan password wajib diisi!")
        }
        if (store.memberByUsername(phone) != null) return refuse(2, "Nomor handphone sudah terdaftar!")
        val upline = c.str("referral_id")?.trim()?.takeIf { it.isNotEmpty() }
        if (upline != null && store.members.none { it.referral_id.equals(upline, ignoreCase = true) }) {
            return refuse(3, "Kode referral tidak ditemukan!")
        }
        val m = Member()
        m.id = ((store.members.mapNotNull { it.id.toLongOrNull() }.maxOrNull() ?: 1000L) + 1).toString()
        m.username = phone
        m.password = password
        m.fullname = fullname
        m.email = c.str("email")?.trim() ?: ""
        m.email_verified = "0"
        m.address = listOfNotNull(c.str("address"), c.str("city")).filter { it.isNotBlank() }.joinToString(", ")
        m.referral_id = (Store.str(store.company.get("awalankodereferral")) ?: "") + m.id
        m.upline = store.members.firstOrNull { it.referral_id.equals(upline ?: "", ignoreCase = true) }?.referral_id
        store.members.add(m)
        println("[backend] anggota baru ${m.username} (${m.fullname}), upline ${m.upline ?: "-"}")
        return Reply.json(jsonOf(
            "error" to false, "error_code" to 0, "error_description" to "Pendaftaran berhasil",
            "accessToken" to store.issueToken(m), "accountId" to m.id,
            "account" to listOf(jsonOf("username" to m.username, "fullname" to m.fullname,
                "email" to m.email, "referral_id" to m.referral_id))
        ))
    }

    /**
     * METHOD_REQUEST_OTP: {cmd:request_otp, phone (phone number or e-mail)} sends a code to the
     * member and answers error "false", message, key_reset_password; {cmd:update_password, phone,
     * otp, newpass, key_pass} checks the key and the code and sets the new password. Refusals:
     * error "true", message.
     */
    fun resetPassword(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to "true", "message" to msg))
        val account = c.str("phone")?.trim() ?: ""
        val m = store.memberByUsername(account)
            ?: store.members.firstOrNull { it.email.isNotEmpty() && it.email.equals(account, ignoreCase = true) }
            ?: return refuse("Nomor HP atau email tidak terdaftar!")
        return when (c.str("cmd")) {
            "request_otp" -> {
                store.issueCode(m.username, "reset:${m.id}", "OTP lupa password")
                Reply.json(jsonOf("error" to "false", "message" to "Kode OTP telah dikirim ke WhatsApp dan email Anda.",
                    "key_reset_password" to newKey(m)))
            }
            "update_password" -> {
                val key = resetKeys[m.id]
                if (key == null || key != c.str("key_pass")) return refuse("Sesi lupa password tidak valid, silakan minta OTP lagi.")
                store.checkCode(m.username, "reset:${m.id}", c.str("otp"))?.let { return refuse(it) }
                val newpass = c.str("newpass") ?: ""
                if (newpass.length < 6) return refuse("Password minimal 6 karakter!")
                resetKeys.remove(m.id)
                m.password = newpass
                Reply.json(jsonOf("error" to "false", "message" to "Password berhasil diperbarui."))
            }
            else -> refuse("Permintaan tidak dikenal.")
        }
    }

    /**
     * METHOD_VERIFY_PASSWORD (the member's token in `token`): {cmd:verifypasswordlama, password}
     * checks the old password and answers key_reset_password; {cmd:update_password, password,
     * newpass, key_pass} sets the new one. Refusals: error "true", message.
     */
    fun updatePassword(c: Call): Reply {
        fun refuse(msg: String) = Reply.json(jsonOf("error" to "true", "message" to msg))
        val m = store.memberByToken(c.str("token") ?: c.str("accesstoken")) ?: return refuse(sessionExpired)
        if (c.str("password") != m.password) return refuse("Password lama salah!")
        return when (c.str("cmd")) {
            "verifypasswordlama" -> Reply.json(jsonOf("error" to "false",
                "message" to "Silahkan Masukan Password Baru Anda.", "key_reset_password" to newKey(m)))
            "update_password" -> {
                val key = resetKeys[m.id]
                if (key == null || key != c.str("key_pass")) return refuse("Sesi ganti password tidak valid, silakan ulangi.")
                val newpass = c.str("newpass") ?: ""
                if (newpass.length < 6) return refuse("Password minimal 6 karakter!")
                resetKeys.remove(m.id)
                m.password = newpass
                Reply.json(jsonOf("error" to "false", "message" to "Password berhasil diperbarui."))
            }
            else -> refuse("Permintaan tidak dikenal.")
        }
    }
}
