/*
 * Shows the legal menu with entries for terms, privacy and the contract. Tapping terms or privacy
 * sets that entry's companion flag to true and then starts LegalSectionWebView. Tapping the
 * contract starts LegalSectionContract and sets no flag. The back arrow uses the default back
 * behaviour.
 */
package www.galnorel.com.mx.creditdashboard.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import www.galnorel.com.mx.R

class LegalSection : AppCompatActivity() {

    private lateinit var backArrow : ImageView;
    private lateinit var terminos : LinearLayout;
    private lateinit var privacidad : LinearLayout;
    private lateinit var contrato: LinearLayout;
    /**
     * These static flags are shared by every instance and last for the whole process. This class
     * sets only isTerminos and isPrivacy, and only ever to true.
     */
    companion object {
        var isTerminos: Boolean = false
        var isPrivacy: Boolean = false
        var isLugarFormaPago: Boolean = false
        var isOtrasComisiones: Boolean = false
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seccion_legales)
        val decor: View = window.decorView
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.TRANSPARENT
        backArrow = findViewById(R.id.backArrowLegales);
        terminos = findViewById(R.id.terms_clickable);
        privacidad = findViewById(R.id.privacy_clickable);
        contrato = findViewById(R.id.contract_clickable);
        backArrow.setOnClickListener {
            onBackPressed();
        }
        // The flag is set before startActivity, so it is already true when the new screen is
        // created.
        terminos.setOnClickListener {
            isTerminos = true
            val intent = Intent(this, LegalSectionWebView::class.java)
            startActivity(intent)
        }
        privacidad.setOnClickListener {
            isPrivacy = true
            val intent = Intent(this, LegalSectionWebView::class.java)
            startActivity(intent)
        }
        contrato.setOnClickListener {
            val intent = Intent(this, LegalSectionContract::class.java)
            startActivity(intent)
        }
    }

}
