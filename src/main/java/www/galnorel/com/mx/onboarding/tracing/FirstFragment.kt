/*
 * Shows a four-step card delivery tracking screen. A status number passed through the fragment
 * arguments and the shared DeliveryData fields drive what it shows. getInstance stores the status.
 * onCreateView inflates the layout, binds the views, fills in the estimated date and the delivery
 * address, and wires the support link. onViewCreated then reads the status and recolors the steps
 * and swaps their icons. The lateinit view fields are assigned in onCreateView, which runs before
 * onViewCreated, so the step styling can rely on them.
 */
package www.galnorel.com.mx.onboarding.tracing

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import java.text.SimpleDateFormat
import java.util.Locale

import mx.com.galnorel.galnorel.MainActivity
import www.galnorel.com.mx.R
import www.galnorel.com.mx.helpers.utils.DeliveryData

class FirstFragment : Fragment() {
    companion object {
        private const val ARG_STATUS = "ARG_STATUS"

        /**
         * Stores the status in the fragment arguments rather than in a field, so the value is
         * restored when the system recreates the fragment.
         */
        fun getInstance(delivery_status: Int): FirstFragment {
            val fragment = FirstFragment()

            val bundle = Bundle()

            bundle.putInt(ARG_STATUS, delivery_status)

            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * Assigned in onCreateView; reading any of these before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var step1 : ImageView
    lateinit var step2 : ImageView
    lateinit var step3 : ImageView
    lateinit var step4 : ImageView
    lateinit var textView1 : TextView
    lateinit var textView2 : TextView
    lateinit var textView3 : TextView
    lateinit var textView4 : TextView

    lateinit var textView6 : TextView
    lateinit var textViewContactar : TextView
    lateinit var containerContactar : LinearLayout
    lateinit var textEstimatedDate : TextView

    private fun contactarSoporte(){
        // Picks the email subject from the card type: "Credit" or "Debit" gets its own sentence,
        // and any other value leaves the subject empty.
        val type = if(MainActivity.typeOfCard == "Credit"){
            "No recibí mi tarjeta de crédito GalnoRel."
        }else if(MainActivity.typeOfCard == "Debit"){
            "No recibí mi tarjeta de débito GalnoRel."
        }else{
            ""
        }
        // The subject and the message travel as query parameters of the mailto URI, with an empty
        // cc.
        val body = "mailto:tarjeta@cards.example?cc=&subject=${type}&body=Hola,\n La última actualización de la pantalla de seguimiento dice que mi tarjeta ya fue entregada pero yo no la recibí ¿Me ayudan a revisar mi caso?  ."

        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse(body)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No installed app handles mailto links; the tap does nothing.
        }
    }

    /**
     * Resets both dimensions to WRAP_CONTENT so that a swapped-in icon shows at its own size; a
     * null view or null layout params leaves everything unchanged.
     */
    private fun setupWrapContent(imageView: ImageView?) {
        val params = imageView?.layoutParams
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        imageView?.layoutParams = params
    }

    public override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_first_tracing, container, false)

        step1 = view.findViewById(R.id.status1)
        step2 = view.findViewById(R.id.status2)
        step3 = view.findViewById(R.id.status3)
        step4 = view.findViewById(R.id.status4)
        textView1 = view.findViewById(R.id.text_tracing_1)
        textView2 = view.findViewById(R.id.text_tracing_2)
        textView3 = view.findViewById(R.id.text_tracing_3)
        textView4 = view.findViewById(R.id.text_tracing_4)
        textView6 = view.findViewById(R.id.textView6)
        textViewContactar = view.findViewById(R.id.contactSoporte)
        containerContactar = view.findViewById(R.id.container_contact_soporte)
        textEstimatedDate = view.findViewById(R.id.textEstimatedDate)

        textViewContactar.setOnClickListener {
           contactarSoporte()
        }

        // An empty estimated date hides the label. Otherwise only the text before the first space
        // is parsed as yyyy-MM-dd, so a value of the form "yyyy-MM-dd HH:mm" keeps just its date
        // part. Text that does not start with that pattern makes parse throw ParseException, which
        // is not caught here.
        if(DeliveryData.estimatedDeliveryDate == ""){
            view.findViewById<TextView>(R.id.textEstimatedDate)?.visibility = View.GONE
        }else {
            view.findViewById<TextView>(R.id.textEstimatedDate)?.visibility = View.VISIBLE

            val parse = SimpleDateFormat("yyyy-MM-dd")
                .parse(DeliveryData.estimatedDeliveryDate.split(" ")[0])


            val spanishLocale = Locale("es", "ES")
            // Reformats the date as day, full Spanish month name and year.
            val date = SimpleDateFormat("dd MMMM yyyy", spanishLocale).format(parse)

            view.findViewById<TextView>(R.id.textEstimatedDate)?.text = "Fecha estimada $date"
        }

        // With a first name, builds a multi-line address from the DeliveryData fields. With an
        // empty name the text is made INVISIBLE rather than GONE, so it still takes up its space
        // in the layout.
        if(DeliveryData.firstName != ""){
           val message = "Tu tarjeta será entregada a ${DeliveryData.firstName}\n en ${DeliveryData.street} ${DeliveryData.extNum}, ${DeliveryData.col}, ${DeliveryData.city}\n" +
                    "Referencias: ${DeliveryData.refer}"

            textView6.text = message
        }else{
            textView6.visibility = View.INVISIBLE

        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireArguments throws if the fragment was made without arguments. A bundle lacking
        // ARG_STATUS yields 0, which falls through to the final branch and shows the
        // failed-delivery state.
        val statusNumber = requireArguments().getInt(ARG_STATUS)

        // The double-bang throws if the fragment is not attached to a context at this point.
        val font = ResourcesCompat.getFont(context!!, R.font.lato_semibold)

        // Statuses 2, 5 and 6 only mark the first step as current: blue text, semibold font and
        // its in-progress icon.
        if (statusNumber == 2 || statusNumber == 5 || statusNumber == 6) {
            //SET COLOR BLUE AND BOLD TEXT
            step1.setImageResource(R.drawable.ic_seguimiento_1)
            textView1.setTextColor(resources.getColor(R.color.udt_blue_light))
            textView1.setTypeface(font)

        }else if(statusNumber == 3){
            //SET COLOR BLUE AND BOLD TEXT
            step1.setImageResource(R.drawable.ic_blue_check)
            // Status 3 checks off step one and makes step two current. The layout params are reset
            // before the icon is set so the new drawable is not squeezed into the old size.
            textView1.setTextColor(resources.getColor(R.color.udt_dark_blue))

            textView2.setTextColor(resources.getColor(R.color.udt_blue_light))
            textView2.setTypeface(font)

            setupWrapContent(step2)
            step2.setImageResource(R.drawable.ic_seguimiento_1)
        }else if(statusNumber == 4){
            //SET COLOR BLUE AND BOLD TEXT
            step1.setImageResource(R.drawable.ic_blue_check)
            // Status 4 checks off steps one and two and makes step three current with its own
            // in-progress icon.
            textView1.setTextColor(resources.getColor(R.color.udt_dark_blue))

            setupWrapContent(step2)
            step2.setImageResource(R.drawable.ic_blue_check)

            textView2.setTextColor(resources.getColor(R.color.udt_dark_blue))
            textView3.setTextColor(resources.getColor(R.color.udt_blue_light))
            textView3.setTypeface(font)

            setupWrapContent(step3)
            step3.setImageResource(R.drawable.ic_seguimiento_2)
        }else if(statusNumber == 8){

            // Status 8 means delivered: all four steps are checked and dark blue, and the address
            // text is hidden.
            step1.setImageResource(R.drawable.ic_blue_check)
            textView1.setTextColor(resources.getColor(R.color.udt_dark_blue))

            setupWrapContent(step2)
            step2.setImageResource(R.drawable.ic_blue_check)

            textView2.setTextColor(resources.getColor(R.color.udt_dark_blue))
            textView3.setTextColor(resources.getColor(R.color.udt_dark_blue))

            setupWrapContent(step3)
            step3.setImageResource(R.drawable.ic_blue_check)


            setupWrapContent(step4)
            step4.setImageResource(R.drawable.ic_blue_check)

            textView6.visibility = View.INVISIBLE

            textView4.setTextColor(resources.getColor(R.color.udt_dark_blue))

            if(DeliveryData.estimatedDeliveryDate == ""){
                textEstimatedDate.visibility = View.GONE
            }else {
                // This replaces the text set in onCreateView, so a delivered card shows the bare
                // formatted date without the "Fecha estimada" prefix.
                textEstimatedDate.visibility = View.VISIBLE

                val parse = SimpleDateFormat("yyyy-MM-dd")
                    .parse(DeliveryData.estimatedDeliveryDate.split(" ")[0])


                val spanishLocale = Locale("es", "ES")
                val date = SimpleDateFormat("dd MMMM yyyy", spanishLocale).format(parse)

                textEstimatedDate.text = date
            }

        }else{
            // Delivery failed, resend being prepared
            step1.setImageResource(R.drawable.ic_blue_check)
            // Every status not matched above, including 0, lands here. Steps one and two are
            // checked, step three turns red with a failure icon and message, and step four becomes
            // the current step announcing the resend.
            textView1.setTextColor(resources.getColor(R.color.udt_dark_blue))

            setupWrapContent(step2)
            step2.setImageResource(R.drawable.ic_blue_check)

            textView2.setTextColor(resources.getColor(R.color.udt_dark_blue))
            textView3.setTextColor(resources.getColor(R.color.udt_red_error))
            textView3.text = "No pudimos entregarla"

            setupWrapContent(step3)
            step3.setImageResource(R.drawable.ic_failed)


            setupWrapContent(step4)
            step4.setImageResource(R.drawable.ic_seguimiento_2)

            textView4.text = "Preparando el reenvío"
            textView4.setTextColor(resources.getColor(R.color.udt_blue_light))
            textView4.setTypeface(font)
        }
    }
}
