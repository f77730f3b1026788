/*
 * Shows a scanned document image, loaded from a file path, next to the text extracted from it;
 * both arrive as intent extras. Finishing reports RESULT_OK when the user confirms, or
 * RESULT_CANCELED when they choose to scan again.
 */
package com.lib.ekyc.presentation.ui.document

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lib.ekyc.databinding.ActivityExtractDocumentResultBinding
import com.lib.ekyc.presentation.utils.invisible

class ExtractDocumentResultActivity : AppCompatActivity() {

    private lateinit var binding: ActivityExtractDocumentResultBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityExtractDocumentResultBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val results = intent.getStringExtra("results")
        val imageUrl = intent.getStringExtra("image_url")
        // decodeFile returns null when the file cannot be decoded, which leaves the image view
        // empty.
        binding.document.setImageBitmap(BitmapFactory.decodeFile(imageUrl))
        binding.result.text = results

        // Confirmation is only offered when the extracted text contains "NIK"
        val regex = Regex("NIK")
        // A null extra becomes the literal text "null" here, which contains no match, so the else
        // branch runs.
        val textResults = "${results}".replace("\n", " ")
        if (regex.containsMatchIn(textResults)) {
            binding.scanAgain.setOnClickListener {
                // The Intent carries no extras, so the caller learns only the result code.
                setResult(RESULT_CANCELED, Intent())
                finish()
            }
            binding.confirmResult.setOnClickListener {
                setResult(RESULT_OK, Intent())
                finish()
            }
        } else {
            // Without a match, scanning again is the only exit, and it cancels just as the other
            // branch does.
            binding.confirmResult.invisible()
            binding.scanAgain.setOnClickListener {
                setResult(RESULT_CANCELED, Intent())
                finish()
            }
        }
    }

}
