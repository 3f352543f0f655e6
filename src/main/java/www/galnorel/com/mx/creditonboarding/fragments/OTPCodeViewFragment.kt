/*
 * Runs a six-box one-time-code screen: the user types digits, accepts a privacy and credit-report
 * consent, verifies the code or asks for a new one. onCreateView wires the boxes so focus and
 * enabled state move forward on input and back on delete. checkButtonEnabled is the single place
 * that decides whether the verify button is usable, from the digit count, the consent toggle and
 * availablebtn. reenviarCodigo and verificarCodigo send requests through CardUtils and handle the
 * replies in OkHttp callbacks, handing UI changes to Utils.runOnUiThread. Both replies update the
 * shared fields noTries, availablebtn, switchradio and timer.
 */
package www.galnorel.com.mx.creditonboarding.fragments

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.clevertap.android.sdk.Utils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import www.galnorel.com.mx.R
import www.galnorel.com.mx.creditonboarding.callback.FragmentCallback
import www.galnorel.com.mx.creditonboarding.loader.Loader
import www.galnorel.com.mx.helpers.utils.Card
import www.galnorel.com.mx.helpers.utils.CardUtils
import www.galnorel.com.mx.helpers.utils.CreditData

/**
 * The fragment keeps its state in plain fields, so a recreated instance starts again from the
 * defaults below.
 */
class OTPCodeViewFragment : Fragment() {
    private lateinit var radioCheckButton: RadioButton
    private lateinit var reenviarBtn: TextView
    private lateinit var verificarBtn: Button

    private lateinit var textLayout: LinearLayout
    private lateinit var radioButtonLayout: LinearLayout
    private lateinit var putOtpLayout: LinearLayout
    private lateinit var otpNum1: EditText
    private lateinit var otpNum2: EditText
    private lateinit var otpNum3: EditText
    private lateinit var otpNum4: EditText
    private lateinit var otpNum5: EditText
    private lateinit var otpNum6: EditText
    private lateinit var verificarErrorMessage: TextView

    /**
     * Only one countdown drives the resend label at a time; each new one cancels the one held here
     * first.
     */
    private var timer: CountDownTimer? = null
    /**
     * Counts wrong-code replies. It goes 1, 2, 3 and is set back to 1 on the third failure and
     * after any handled resend reply.
     */
    private var noTries: Int = 1
    /**
     * Sent to verificarCodigo as wStat. It becomes 1 when Card.wstat is "0" at verify time, and
     * nothing in this class sets it back to 0.
     */
    private var registration: Int = 0
    /**
     * Goes false after the third wrong code and true again after a resend reply, so it locks
     * verification until a new code is asked for.
     */
    private var availablebtn = true // to check if create button is enable or not

    /**
     * Mirrors the consent radio: 1 when ticked, 0 when not, because a RadioButton does not uncheck
     * itself when clicked again.
     */
    private var switchradio: Int = 0 // to check if create button is enable or not

    /**
     * Filled from CreditData.phone in onCreateView and used only by the resend button.
     */
    private var phoneNumber = ""

    //we need this to call on action method of callback when clicked
    var callback: FragmentCallback? = null

    companion object {
	fun getInstance(): OTPCodeViewFragment {
	    return OTPCodeViewFragment()
	}
    }

    /**
     * Enables the verify button only when all three hold: six characters across the boxes, consent
     * given, and availablebtn true. For example, six digits with the radio ticked but after three
     * wrong codes gives an inactive button.
     */
    fun checkButtonEnabled() {
	// Each box holds one character in normal use, so a joined length of 6 means every box is
	// filled.
	if ((otpNum1.text.toString() + otpNum2.text.toString() +
		    otpNum3.text.toString() + otpNum4.text.toString() +
		    otpNum5.text.toString() + otpNum6.text.toString()).length != 6
	) {
	    verificarBtn.isEnabled = false
	    verificarBtn.setBackgroundResource(R.drawable.udt_button_inactive)
	} else {
	    // Consent counts as given when either the widget is checked or switchradio is 1.
	    if (radioCheckButton.isChecked == false && switchradio == 0) {
		verificarBtn.isEnabled = false
		verificarBtn.setBackgroundResource(R.drawable.udt_button_inactive)
	    } else if (availablebtn == false) {
		verificarBtn.isEnabled = false
		verificarBtn.setBackgroundResource(R.drawable.udt_button_inactive)
	    } else {
		verificarBtn.isEnabled = true
		verificarBtn.setBackgroundResource(R.drawable.udt_button)
	    }
	}
    }


    /**
     * Builds the view, then sets up the consent text and bottom sheet, the digit-box listeners,
     * the resend countdown and the button actions. Every lateinit field must be assigned here
     * before any listener can run.
     */
    override fun onCreateView(
	inflater: LayoutInflater, container: ViewGroup?,
	savedInstanceState: Bundle?
    ): View {
	// Inflate the layout for this fragment
	val view = inflater.inflate(R.layout.fragment_otp_code_view, container, false)

	//Init of every UI element
	verificarBtn = view.findViewById(R.id.verificarBtn)
	// Starts disabled; checkButtonEnabled later decides its real state.
	verificarBtn.isEnabled = false

	radioCheckButton = view.findViewById(R.id.radioCheckButton)
	reenviarBtn = view.findViewById(R.id.reenviarBtn)
	verificarErrorMessage = view.findViewById(R.id.verificarErrorMessage)
	textLayout = view.findViewById(R.id.textLayout)
	radioButtonLayout = view.findViewById(R.id.radioButtonLayout)
	putOtpLayout = view.findViewById(R.id.putOtpLayout)
	otpNum1 = view.findViewById(R.id.otpNum1)
	otpNum2 = view.findViewById(R.id.otpNum2)
	otpNum3 = view.findViewById(R.id.otpNum3)
	otpNum4 = view.findViewById(R.id.otpNum4)
	otpNum5 = view.findViewById(R.id.otpNum5)
	otpNum6 = view.findViewById(R.id.otpNum6)

	//Focus on first Otp element and disable all of the others
	otpNum1.requestFocus()
	// Only the first box accepts input at first; each watcher enables the next box as the previous
	// one is filled.
	otpNum2.isEnabled = false
	otpNum3.isEnabled = false
	otpNum4.isEnabled = false
	otpNum5.isEnabled = false
	otpNum6.isEnabled = false

	//Initialize phone num to reenviar button
	phoneNumber = CreditData.phone

	//Initialize cardUtils object to send analytics
	val activity = (getActivity() as AppCompatActivity)
	// One CardUtils shared by the skip span for its analytics event.
	val cardUtils = CardUtils(activity)

	//Bottom sheet modal configuration
	val radioButtonText = view.findViewById<TextView>(R.id.radioButtonText)

	// A bottom sheet shown when the credit-report authorization part of the consent text is
	// tapped.
	val authorizationModal = BottomSheetDialog(
	    activity,
	    R.style.AppBottomSheetDialogTheme3
	)

	val modalView = layoutInflater.inflate(
	    R.layout.fragment_authorize_modal_otp_screen,
	    activity.findViewById(R.id.authorization_modal),
	    false
	)

	val behaviour = authorizationModal.behavior
	// PEEK_HEIGHT_AUTO lets the behavior size the collapsed sheet from its content.
	behaviour.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO
	authorizationModal.setContentView(modalView)

	// Back press and outside taps do not close the sheet; only the close icon does.
	authorizationModal.setCancelable(false)

	//Create clickable words for the privacy notice and the modal
	val clickableText =
	    "Acepto con este código el aviso de privacidad y autorizo que soliciten Reportes de Crédito."
	// The span offsets below index into this exact text, so any change to its wording needs new
	// offsets.
	val clickableSpannableText = SpannableString(clickableText)

	//Make clickable words that open the privacy notice
	val clickablePrivacyWords: ClickableSpan = object : ClickableSpan() {
	    // Opens the privacy notice in whatever app handles ACTION_VIEW for the link.
	    override fun onClick(widget: View) {
		val uri: Uri =
		    Uri.parse("https://cdn.example/files/caas_public_files/aviso_de_privacidad.pdf")
		val intent = Intent(Intent.ACTION_VIEW, uri)
		startActivity(intent)
	    }

	    // Shown without an underline on a white background in the same blue as the enabled resend
	    // label.
	    override fun updateDrawState(ds: TextPaint) {
		super.updateDrawState(ds)
		ds.bgColor = Color.parseColor("#FFFFFF") // white background
		ds.setColor(Color.parseColor("#00AAE0"))
		ds.isUnderlineText = false // no underline
	    }
	}

	val skipRegistrationModal: ClickableSpan = object : ClickableSpan() {
	    override fun onClick(widget: View) {
		// Hides the code entry and consent row while the sheet is open; the close icon restores
		// them.
		textLayout.visibility = View.VISIBLE
		radioButtonLayout.visibility = View.GONE
		putOtpLayout.visibility = View.GONE
		verificarErrorMessage.visibility = View.GONE

		authorizationModal.show()

		// Records a "skip-button" analytics event through CardUtils.udt.
		cardUtils.udt(
		    "skip-button",
		    null,
		    "credit-onboarding_linkedin"
		)
	    }

	    override fun updateDrawState(ds: TextPaint) {
		super.updateDrawState(ds)
		ds.bgColor = Color.parseColor("#FFFFFF") // white background
		ds.setColor(Color.parseColor("#00AAE0"))
		ds.isUnderlineText = false // no underline
	    }
	}

	//Different portion of text made clickable
	clickableSpannableText.setSpan(
	    clickablePrivacyWords,
	    26,
	    45,
	    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
	)
	// Offsets 26 to 45 cover the 19 characters of "aviso de privacidad"; 48 to 91 run from
	// "autorizo" to the end of the 91-character text, including the final period.
	clickableSpannableText.setSpan(
	    skipRegistrationModal,
	    48,
	    91,
	    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
	)

	//Set text with spans and make clickable
	radioButtonText.setText(clickableSpannableText)
	// Without LinkMovementMethod the spans draw but do not respond to taps.
	radioButtonText.setMovementMethod(LinkMovementMethod.getInstance())

	//Action for close button
	val closeButton = authorizationModal.findViewById<ImageView>(
	    R.id.close_icon
	)
	// The icon is looked up in the sheet after setContentView, so it may be null; the safe call
	// then skips the listener.
	closeButton?.setOnClickListener {
	    putOtpLayout.visibility = View.VISIBLE
	    radioButtonLayout.visibility = View.VISIBLE
	    textLayout.visibility = View.GONE

	    authorizationModal.dismiss()
	}

	//Functions for every OTP display element and backspace key
	otpNum1.addTextChangedListener(object : TextWatcher {
	    override fun afterTextChanged(s: Editable?) {}
	    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
	    // count is the number of characters just inserted, so 0 means a deletion.
	    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
		if (count != 0) {
		    // Two characters can land in one box, as from fast typing; the first stays and the
		    // second moves to the next box. setText runs this watcher again with a one-character
		    // insert, which takes the plain advance path.
		    if (otpNum1.text.length >= 2) {
			otpNum1.setText(s.toString()[0].toString())
			otpNum2.setText(s.toString()[1].toString())
			otpNum2.setSelection(otpNum1.getText().length)
			otpNum1.setSelection(otpNum1.getText().length)
		    }
		    otpNum2.isEnabled = true
		    otpNum2.requestFocus()
		    // The filled box is disabled so input can only go on in the next box.
		    otpNum1.isEnabled = false
		    otpNum1.setBackgroundColor(Color.WHITE)
		} else {
		    otpNum1.setBackgroundResource(R.drawable.otp_rectangle_input)
		}
	    }
	})

	otpNum2.addTextChangedListener(object : TextWatcher {
	    override fun afterTextChanged(s: Editable?) {}
	    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
	    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
		if (count != 0) {
		    if (otpNum2.text.length >= 2) {
			otpNum2.setText(s.toString()[0].toString())
			otpNum3.setText(s.toString()[1].toString())
			otpNum3.setSelection(otpNum3.getText().length)
			otpNum2.setSelection(otpNum2.getText().length)
		    }
		    otpNum3.isEnabled = true
		    otpNum3.requestFocus()
		    otpNum2.isEnabled = false
		    otpNum2.setBackgroundColor(Color.WHITE)
		} else {
		    // For boxes 2 to 5 the empty-state background is reset only when that box has focus.
		    if (otpNum2.hasFocus())
			otpNum2.setBackgroundResource(R.drawable.otp_rectangle_input)
		}
	    }
	})

	otpNum2.setOnKeyListener(object : View.OnKeyListener {
	    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
		// Backspace in an empty box steps back: it clears, enables and focuses the previous box
		// and disables this one. Reacting only to ACTION_DOWN keeps one key press from stepping
		// back twice.
		if (keyCode == KeyEvent.KEYCODE_DEL && otpNum2.text.length == 0 && event != null) {
		    if (event.action == KeyEvent.ACTION_DOWN) {
			otpNum1.isEnabled = true
			otpNum1.setText("")
			otpNum1.requestFocus()
			otpNum2.isEnabled = false
		    }
		}
		// Returning false lets the key event go on to normal handling.
		return false
	    }
	})

	otpNum3.addTextChangedListener(object : TextWatcher {
	    override fun afterTextChanged(s: Editable?) {}
	    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
	    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
		if (count != 0) {
		    if (otpNum3.text.length >= 2) {
			otpNum3.setText(s.toString()[0].toString())
			otpNum4.setText(s.toString()[1].toString())
			otpNum4.setSelection(otpNum4.getText().length)
			otpNum3.setSelection(otpNum3.getText().length)
		    }
		    otpNum4.isEnabled = true
		    otpNum4.requestFocus()
		    otpNum3.isEnabled = false
		    otpNum3.setBackgroundColor(Color.WHITE)
		} else {
		    if (otpNum3.hasFocus())
			otpNum3.setBackgroundResource(R.drawable.otp_rectangle_input)
		}
	    }
	})

	otpNum3.setOnKeyListener(object : View.OnKeyListener {
	    override fun onKey(v: View, keyCode: Int, event: KeyEvent?): Boolean {
		if (keyCode == KeyEvent.KEYCODE_DEL && otpNum3.text.length == 0 && event != null) {
		    if (event.action == KeyEvent.ACTION_DOWN) {
			otpNum2.isEnabled = true
			otpNum2.setText("")
			otpNum2.requestFocus()
			otpNum3.isEnabled = false
			otpNum2.setBackgroundResource(R.drawable.otp_rectangle_input)
		    }
		}
		return false
	    }
	})

	otpNum4.addTextChangedListener(object : TextWatcher {
	    override fun afterTextChanged(s: Editable?) {}
	    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
	    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
		if (count != 0) {
		    if (otpNum4.text.length >= 2) {
			otpNum4.setText(s.toString()[0].toString())
			otpNum5.setText(s.toString()[1].toString())
			otpNum5.setSelection(otpNum5.getText().length)
			otpNum4.setSelection(otpNum4.getText().length)
		    }
		    otpNum5.isEnabled = true
		    otpNum5.requestFocus()
		    otpNum4.isEnabled = false
		    otpNum4.setBackgroundColor(Color.WHITE)
		} else {
		    if (otpNum4.hasFocus())
			otpNum4.setBackgroundResource(R.drawable.otp_rectangle_input)
		}
	    }
	})

	otpNum4.setOnKeyListener(object : View.OnKeyListener {
	    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
		if (keyCode == KeyEvent.KEYCODE_DEL && otpNum4.text.length == 0 && event != null) {
		    if (event.action == KeyEvent.ACTION_DOWN) {
			otpNum3.isEnabled = true
			otpNum3.setText("")
			otpNum3.requestFocus()
			otpNum4.isEnabled = false
			otpNum3.setBackgroundResource(R.drawable.otp_rectangle_input)
		    }
		}
		return false
	    }
	})

	otpNum5.addTextChangedListener(object : TextWatcher {
	    override fun afterTextChanged(s: Editable?) {}
	    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
	    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
		if (count != 0) {
		    if (otpNum5.text.length >= 2) {
			otpNum5.setText(s.toString()[0].toString())
			otpNum6.setText(s.toString()[1].toString())
			otpNum6.setSelection(otpNum6.getText().length)
			otpNum5.setSelection(otpNum5.getText().length)
		    }
		    otpNum6.isEnabled = true
		    otpNum6.requestFocus()
		    otpNum5.isEnabled = false
		    otpNum5.setBackgroundColor(Color.WHITE)
		} else {
		    if (otpNum5.hasFocus())
			otpNum5.setBackgroundResource(R.drawable.otp_rectangle_input)
		}
	    }
	})

	otpNum5.setOnKeyListener(object : View.OnKeyListener {
	    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
		if (keyCode == KeyEvent.KEYCODE_DEL && otpNum5.text.length == 0 && event != null) {
		    if (event.action == KeyEvent.ACTION_DOWN) {
			otpNum4.isEnabled = true
			otpNum4.setText("")
			otpNum4.requestFocus()
			otpNum5.isEnabled = false
			otpNum4.setBackgroundResource(R.drawable.otp_rectangle_input)
		    }
		}
		return false
	    }
	})

	otpNum6.addTextChangedListener(object : TextWatcher {
	    override fun afterTextChanged(s: Editable?) {}
	    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
	    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
		if (count != 0) {
		    // Only this last box runs checkButtonEnabled on every change, so the verify button
		    // updates as the sixth digit is typed or removed.
		    otpNum6.setBackgroundColor(Color.WHITE)
		}
		checkButtonEnabled()
	    }
	})

	otpNum6.setOnKeyListener(object : View.OnKeyListener {
	    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
		if (keyCode == KeyEvent.KEYCODE_DEL && otpNum6.text.length == 0) {
		    if (event.action == KeyEvent.ACTION_DOWN) {
			otpNum5.isEnabled = true
			otpNum5.setText("")
			otpNum5.requestFocus()
			otpNum6.isEnabled = false
			otpNum5.setBackgroundResource(R.drawable.otp_rectangle_input)
		    }
		}
		// A backspace while this box holds one character is about to empty it, so the empty-box
		// background is set now.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
		    if (otpNum6.text.length == 1) {
			otpNum6.setBackgroundResource(R.drawable.otp_rectangle_input)
		    }
		}
		return false
	    }
	})

	// Resend starts disabled and grey until the countdown ends.
	reenviarBtn.isEnabled = false
	reenviarBtn.setTextColor(Color.parseColor("#7D8796")) // grey #7D8796

	//Timer to display reenviar button
	if (Card.otpTimeReceived != null) {
	    timer?.cancel()
	    // Card.otpTimeReceived is in seconds; a value of 60 gives a 60000 ms countdown with a tick
	    // every 1000 ms.
	    timer = object : CountDownTimer(Card.otpTimeReceived!! * 1000L, 1000) {
		override fun onFinish() {
		    reenviarBtn.isEnabled = true
		    reenviarBtn.setTextColor(Color.parseColor("#00AAE0")) // blue #00AAE0
		    reenviarBtn.text = "Reenviar código"
		}

		override fun onTick(milisecond: Long) {
		    // Whole seconds left, truncated, e.g. 59999 ms shows 59s.
		    val seconds = milisecond / 1000
		    reenviarBtn.text = "Puedes pedir un nuevo código en ${seconds}s"
		}
	    }
	    timer?.start()
	} else {
	    // With no wait time the attempt-limit message is shown and resend stays disabled.
	    timer?.cancel()
	    reenviarBtn.text = "Excediste el limite de intentos por favor intenta en 1 hora"
	}

	checkButtonEnabled()

	//Radio button actions
	radioCheckButton.setOnClickListener {
	    // Toggles by hand through switchradio, and stamps CreditData.timeAvisoAndAutorizoCheck
	    // with the local time each time consent is ticked.
	    if (switchradio == 0) {
		radioCheckButton.setChecked(true)
		val currentTimestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
		CreditData.timeAvisoAndAutorizoCheck = currentTimestamp
		switchradio = 1
	    } else {
		radioCheckButton.setChecked(false)
		switchradio = 0
	    }
	    checkButtonEnabled()
	}

	//Verificar button action
	verificarBtn.setOnClickListener {
	    val userCode =
		otpNum1.text.toString() +
			otpNum2.text.toString() +
			otpNum3.text.toString() +
			otpNum4.text.toString() +
			otpNum5.text.toString() +
			otpNum6.text.toString()

	    // Card.wstat is compared as a string; any other value leaves registration as it was.
	    if (Card.wstat == "0") {
		registration = 1
	    }

	    verificarCodigo(userCode, registration)
	}

	//Reenviar button action
	reenviarBtn.setOnClickListener {
	    // Skips the request when phoneNumber is blank; otherwise it must be all digits for toLong.
	    if (phoneNumber != "") {
		reenviarCodigo(phoneNumber.toLong())
	    }
	    checkButtonEnabled()
	}

	return view
    }

    override fun onPause() {
	super.onPause()
	// Flags CreditData that this screen was paused.
	CreditData.screenOnPause = true
    }

    override fun onDestroyView() {
	// onCreateView starts the countdown again for a new view
	timer?.cancel()
	super.onDestroyView()
    }

    /**
     * Requests a new code for the given number. On any reply the boxes are cleared and focus goes
     * back to the first box, then the JSON decides whether a new countdown starts or the
     * attempt-limit message is shown.
     */
    fun reenviarCodigo(myPhoneNumber: Long) {
	Loader.show()
	// Instantiate the callback for resending the code
	val getResendCodeResponseCallback: Callback = object : Callback {

	    // A network failure only hides the loader; boxes, timer and buttons stay as they were.
	    override fun onFailure(call: Call, e: IOException) {
		Utils.runOnUiThread {
		    Loader.hide()
		}
		Log.d("ResponseFailure", e.toString())
	    }

	    override fun onResponse(call: Call, response: Response) {
		try {
		    // Queued for the UI thread, so parsing below goes on in the callback without waiting
		    // for the clearing.
		    Utils.runOnUiThread {
			Loader.hide()
			//Clear all inputs on verification code
			otpNum6.isEnabled = false
			otpNum6.setText("")
			otpNum6.setBackgroundResource(R.drawable.otp_rectangle_input)
			otpNum5.isEnabled = false
			otpNum5.setText("")
			otpNum5.setBackgroundResource(R.drawable.otp_rectangle_input)
			otpNum4.isEnabled = false
			otpNum4.setText("")
			otpNum4.setBackgroundResource(R.drawable.otp_rectangle_input)
			otpNum3.isEnabled = false
			otpNum3.setText("")
			otpNum3.setBackgroundResource(R.drawable.otp_rectangle_input)
			otpNum2.isEnabled = false
			otpNum2.setText("")
			otpNum2.setBackgroundResource(R.drawable.otp_rectangle_input)
			otpNum2.isEnabled = false
			otpNum1.setText("")
			otpNum1.setBackgroundResource(R.drawable.otp_rectangle_input)
			otpNum1.isEnabled = true
			otpNum1.requestFocus()
		    }

		    // The body can be read only once, so it is kept in resp for parsing and logging.
		    val resp = response.body?.string()!!
		    val jsonRcMain = JSONObject(resp)
		    Log.d("Response", resp)

		    // Success with a waitTime resets the wrong-code count, lifts the lock, clears consent
		    // and starts a countdown of waitTime seconds.
		    if (!jsonRcMain.isNull("success") && jsonRcMain.getBoolean("success") && !jsonRcMain.isNull(
			    "waitTime"
			)
		    ) {
			val waitingTime = jsonRcMain.getInt("waitTime")
			// These two fields are written from the callback thread, not inside the UI block.
			noTries = 1
			availablebtn = true
			Utils.runOnUiThread {
			    radioCheckButton.setChecked(false)
			    switchradio = 0
			    verificarBtn.isEnabled = false
			    verificarBtn.setBackgroundResource(R.drawable.udt_button_inactive)
			    verificarErrorMessage.visibility = View.GONE
			    reenviarBtn.isEnabled = false
			    reenviarBtn.setTextColor(Color.parseColor("#7D8796")) // grey #7D8796
			    timer?.cancel()

			    // Replaces the countdown from onCreateView or from an earlier resend, which was
			    // cancelled just above.
			    timer = object : CountDownTimer(waitingTime * 1000L, 1000) {
				override fun onFinish() {
				    reenviarBtn.isEnabled = true
				    reenviarBtn.setTextColor(Color.parseColor("#00AAE0")) // #00AAE0
				    reenviarBtn.text = "Reenviar código"
				}

				override fun onTick(milisecond: Long) {
				    val seconds = milisecond / 1000
				    reenviarBtn.text = "Puedes pedir un nuevo código en ${seconds}s"
				}
			    }.start()
			}
		    } else if (!jsonRcMain.isNull("success") && (!jsonRcMain.isNull("Error") && jsonRcMain.getString(
			    "Error"
			) == "Retry exceeded the limit" || jsonRcMain.isNull("waitTime"))
		    ) {
			// Reached when "success" is present and either Error reports the retry limit or
			// waitTime is missing; it resets the same state but leaves resend disabled with the
			// limit message. If "success" is false with a waitTime and another Error, neither
			// branch runs and only the clearing above takes effect.
			noTries = 1
			availablebtn = true
			Utils.runOnUiThread {
			    radioCheckButton.setChecked(false)
			    switchradio = 0
			    timer?.cancel()
			    verificarBtn.isEnabled = false
			    verificarBtn.setBackgroundResource(R.drawable.udt_button_inactive)
			    verificarErrorMessage.visibility = View.GONE

			    reenviarBtn.isEnabled = false
			    reenviarBtn.setTextColor(Color.parseColor("#7D8796")) // #7D8796 grey

			    reenviarBtn.text = "Excediste el limite de intentos por favor intenta en 1 hora"
			}
		    }
		} catch (e: JSONException) {
		    Log.d("Exception", "exception", e)
		}
	    }
	}

	val activity = (getActivity() as AppCompatActivity)
	val cardUtils = CardUtils(activity)
	cardUtils.creditSendOtp(getResendCodeResponseCallback, myPhoneNumber.toString())
    }

    /**
     * Sends the joined six-character code with wStat and handles the reply: isVerified 1 moves on
     * through callback, 0 counts a failed attempt, and any other or missing value only hides the
     * loader.
     */
    fun verificarCodigo(userCode: String, wStat: Int) {
	//Show loading spinner when the user clicked on the verify button
	val loaderMessage = Loader.message
	// The loader's text view may be absent; the message is set only when it exists.
	if (loaderMessage != null) {
	    loaderMessage.text = "Procesando... "
	}
	Loader.show()

	// Instantiate the callback for credit verify otp
	val getVerifyCodeResponseCallback: Callback = object : Callback {

	    override fun onFailure(call: Call, e: IOException) {
		Utils.runOnUiThread {
		    Loader.hide()
		}
		Log.d("ResponseFailure", e.toString())
	    }

	    override fun onResponse(call: Call, response: Response) {
		try {
		    Utils.runOnUiThread {
			Loader.hide()
		    }

		    val resp = response.body?.string()!!
		    val jsonRcMain = JSONObject(resp)
		    Log.d("Response", resp)

		    // On success the validation time is saved in CreditData.timeOtpValidation before the
		    // host is told through callback.
		    if (!jsonRcMain.isNull("isVerified") && jsonRcMain.getInt("isVerified") == 1) {
			Utils.runOnUiThread {
			    verificarErrorMessage.visibility = View.GONE
			    val currentTimestamp =
				SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
			    CreditData.timeOtpValidation = currentTimestamp
			    //Notify the host through the callback interface
			    callback?.action()
			}

		    } else if (!jsonRcMain.isNull("isVerified") && jsonRcMain.getInt("isVerified") == 0) {
			// The three messages count down the tries left; the message still shown gets replaced
			// by the next failure or hidden after a resend.
			Utils.runOnUiThread {
			    verificarErrorMessage.visibility = View.VISIBLE
			    when (noTries) {
				1 -> {
				    verificarErrorMessage.text = "El código no coincide, tienes 2 intentos"
				    noTries += 1
				}

				2 -> {
				    verificarErrorMessage.text = "El código no coincide, tienes 1 intentos"
				    noTries += 1
				}

				else -> {
				    // On the third failure the button is locked through availablebtn, so
				    // checkButtonEnabled keeps it off until a resend reply sets availablebtn to
				    // true.
				    verificarErrorMessage.text = "El código no coincide, tienes 0 intentos"
				    availablebtn = false
				    noTries = 1
				    verificarBtn.isEnabled = false
				    verificarBtn.setBackgroundResource(R.drawable.udt_button_inactive)
				}
			    }
			}
		    }
		} catch (e: JSONException) {
		    Log.d("Exception", "exception", e)
		}
	    }
	}
	// getActivity must be an AppCompatActivity here or the cast throws.
	val activity = (getActivity() as AppCompatActivity)
	val cardUtils = CardUtils(activity)
	cardUtils.creditVerifyOtp(getVerifyCodeResponseCallback, userCode, wStat)
    }
}
