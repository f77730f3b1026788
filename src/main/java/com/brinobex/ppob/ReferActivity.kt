/*
 * Shows the user's referral code and downline count from shared preferences, and requests a short
 * dynamic link that carries the code. onCreate starts the link request, which runs asynchronously.
 * Its success callback stores the result under "deep_link". The share button reads that key later,
 * so sharing before the request completes sends whatever link was stored earlier. The copy icon
 * puts the referral code on the clipboard, and the other button opens the downline list.
 */
package com.brinobex.ppob

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.component1
import com.google.firebase.dynamiclinks.ktx.component2
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.dynamiclinks.ktx.socialMetaTagParameters
import com.google.firebase.ktx.Firebase
import com.brinobex.ppob.config.Config
import com.brinobex.ppob.ppob.ListDataDownline

import es.dmoral.toasty.Toasty

class ReferActivity : AppCompatActivity() {
    private lateinit var buttonShareCode:Button
    private lateinit var buttonLihatDownline: Button
    private lateinit var refercode: EditText
    private lateinit var inviteFriendsText: TextView
    private lateinit var imageCopy: ImageView
    lateinit var backButton: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refer)
        fullScreen()

        // The !! turns a null "referral_id" into a NullPointerException, so the activity fails
        // before any view is bound.
        val textDeepLink = SharedPreferencesUtility(baseContext).getValueString("referral_id")
        createShortLink(textDeepLink!!)

        val textrefer = SharedPreferencesUtility(baseContext).getValueString("referral_id")
        val textdownline = SharedPreferencesUtility(baseContext).getValueString("total_downline")


        this.inviteFriendsText = findViewById<TextView>(R.id.inviteFriendsText)
        // The count is shown as stored text, for example "5" becomes "5 Downline".
        this.inviteFriendsText.text = "$textdownline Downline"

        this.refercode = findViewById<EditText>(R.id.refercode)
        this.refercode.setText(textrefer)
        buttonShareCode = findViewById(R.id.buttonShareCode)
        buttonLihatDownline = findViewById(R.id.buttonLihatDownline)
        imageCopy = findViewById(R.id.imageCopy)

        backButton = findViewById(R.id.backButton)
        backButton.setOnClickListener {
            finish()
        }

        buttonLihatDownline.setOnClickListener {
            val intent = Intent(baseContext , ListDataDownline::class.java)

            val title = "List data downline"

            // With CLEAR_TOP, an existing ListDataDownline in the task has the activities above it
            // cleared and receives this intent instead of a new instance being stacked.
            startActivity(intent
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("titlebar", title)
            )
        }
        buttonShareCode.setOnClickListener {

            // This key holds the link written by processShortLink, or an older value if the
            // current request has not succeeded yet.
            val myDynamicLink = SharedPreferencesUtility(baseContext).getValueString("deep_link")

            shareLink(myDynamicLink)
        }
        imageCopy.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(
                "kode_referral",
                SharedPreferencesUtility(baseContext).getValueString("referral_id")
            )
            clipboard.setPrimaryClip(clip)

            Toasty.success(baseContext, "Kode referral Berhasil di copy!", Toast.LENGTH_SHORT, true)
                .show()
        }

    }

    private fun fullScreen() {
        // These flags let the layout extend under the status bar while keeping insets stable; the
        // system bars stay visible.
        this.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }


    /**
     * Only the short link is persisted and flowchartLink is ignored; a null Uri is saved as the
     * string "null".
     */
    private fun processShortLink(shortLink: Uri?, flowchartLink: Uri?) {
        SharedPreferencesUtility(baseContext).save("deep_link", shortLink.toString() + "")
    }

    /**
     * The long link appends the code as a query value, so ref "ABC" gives "<BACKEND_URL>?ref=ABC".
     * The three social tag preferences are asserted non-null while the request is built, so a
     * missing one throws at that point.
     */
    fun createShortLink(ref:String) {
        val shortLinkTask = Firebase.dynamicLinks.shortLinkAsync {
            link = Uri.parse("${Config.BACKEND_URL}?ref="+ref)
            domainUriPrefix = "https://links.example"
            androidParameters(packageName) {
                minimumVersion = 1
            }

            socialMetaTagParameters {
                title = SharedPreferencesUtility(baseContext).getValueString("share_title_key")!!
                description = SharedPreferencesUtility(baseContext).getValueString("share_desc_key")!!
                imageUrl = Uri.parse(SharedPreferencesUtility(baseContext).getValueString("share_img_link_key")!!)
            }
        }.addOnSuccessListener { (shortLink, flowchartLink) ->
            processShortLink(shortLink, flowchartLink)
        }.addOnFailureListener {
            // On failure "deep_link" keeps its previous value, and only a toast reports the error.
            Toasty.error(baseContext, "Gagal membuat link referral!", Toast.LENGTH_SHORT, true)
                .show()
        }
    }

    /**
     * The message reads "Klik untuk daftar di <nama_perusahaan>: <link>". The intent is started
     * directly without a chooser, so the system decides how the app picker is shown.
     */
    fun shareLink(myDynamicLink: String?) {
        val message =
            "Klik untuk daftar di " + SharedPreferencesUtility(baseContext).getValueString("nama_perusahaan") + ": " + myDynamicLink

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, message)
        sendIntent.type = "text/plain"
        startActivity(sendIntent)
    }
}
