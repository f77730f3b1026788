/*
 * Gathers three values on one form and returns them to the caller with RESULT_OK as extras named
 * document_number, birthdate and expiry. Each date field is filled through a date picker:
 * showDatePicker shows the picker under a tag naming the field. onDateSet formats the picked date
 * with DateUtil and writes it into the field that tag names. The next button will not finish while
 * any value is empty, and it toasts what is missing instead.
 */
package com.lib.ekyc.presentation.ui.nfc

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lib.ekyc.databinding.ActivityGetDataForNfcEncryptionBinding
import com.lib.ekyc.presentation.utils.base.DateUtil
import com.lib.ekyc.presentation.utils.toast
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

/**
 * Collects what the chip of an e-ID is read with: the document number, the birth date and the
 * expiry date, and returns them to the caller.
 */
class GetDataForNFCEncryptionActivity : AppCompatActivity(), DatePickerDialog.OnDateSetListener {

    /**
     * The names of these values serve as fragment tags that onDateSet reads back.
     */
    enum class DATETYPE {
        BIRTHDATE,
        EXPIRY
    }

    private lateinit var binding: ActivityGetDataForNfcEncryptionBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGetDataForNfcEncryptionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.birthday.setOnClickListener { showDatePicker(DATETYPE.BIRTHDATE) }
        binding.expiry.setOnClickListener { showDatePicker(DATETYPE.EXPIRY) }

        binding.nextBtn.setOnClickListener {
            val documentNumber = binding.documentNumber.text.toString().trim()
            val birthday = binding.birthday.text.toString()
            val expiry = binding.expiry.text.toString()
            // Only the document number is trimmed, because the dates come from the picker in a
            // fixed format.
            if (documentNumber.isEmpty() || birthday.isEmpty() || expiry.isEmpty()) {
                toast("Lengkapi nomor dokumen, tanggal lahir dan tanggal berlaku", this)
            } else {
                val intent = Intent()
                intent.putExtra("document_number", documentNumber)
                intent.putExtra("birthdate", birthday)
                intent.putExtra("expiry", expiry)
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    // The dialog's tag tells onDateSet which field the date is for.
    private fun showDatePicker(type: DATETYPE) {
        val dpd = DatePickerDialog.newInstance(this)
        dpd.show(supportFragmentManager, type.name)
    }

    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // The picker counts months from 0, so March arrives as 2 and is passed as 3, giving for
        // example 05/03/1990.
        val date = DateUtil.convertDate(year, monthOfYear + 1, dayOfMonth)
        // A null view, or a tag matching neither name, leaves both fields unchanged.
        when (view?.tag) {
            DATETYPE.BIRTHDATE.name -> binding.birthday.text = date
            DATETYPE.EXPIRY.name -> binding.expiry.text = date
        }
    }
}
