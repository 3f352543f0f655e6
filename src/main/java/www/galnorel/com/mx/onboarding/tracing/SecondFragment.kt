/*
 * Shows a four-step delivery tracker for a card, along with the delivery address, an estimated
 * date and a link that opens an email to support. getInstance stores a status number in the
 * fragment arguments. onCreateView inflates the layout, caches its views in the fields and fills
 * the date and address text from DeliveryData. onViewCreated then reads the status and restyles
 * the step icons and labels. The fields are only assigned in onCreateView, so that method must run
 * before onViewCreated, as the fragment lifecycle ensures. The email subject depends on the shared
 * MainActivity.typeOfCard value.
 */
package www.galnorel.com.mx.onboarding.tracing

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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

class SecondFragment : Fragment() {

    /**
     * These views are assigned in onCreateView and read in onViewCreated. They stay null until the
     * layout is inflated, which is why every access uses a safe call.
     */
    var step1: ImageView? = null
    var step2: ImageView? = null
    var step3: ImageView? = null
    var step4: ImageView? = null
    var textView1: TextView? = null
    var textView2: TextView? = null
    var textView3: TextView? = null
    var textView4: TextView? = null
    var textEstimatedDate: TextView? = null
    var textView6: TextView? = null
    var button_real_time: Button? = null
    var textView_error_msg_step3: TextView? = null
    /**
     * Reading this before onCreateView assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var textViewContactar: TextView
    lateinit var containerContactar: LinearLayout

    companion object {
        /**
         * getInstance stores the status under this key, and onViewCreated reads it back.
         */
        private const val ARG_STATUS = "ARG_STATUS"

        /**
         * Putting the status in arguments, not in a field, keeps it when the framework recreates
         * the fragment. For example, getInstance(4) makes onViewCreated take the 4 branch.
         */
        fun getInstance(deliveryStatus: Int): SecondFragment {
            val second = SecondFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_STATUS, deliveryStatus)
            second.arguments = bundle
            return second
        }
    }
    /**
     * Builds a mailto intent. The subject is chosen by MainActivity.typeOfCard: "Credit" and
     * "Debit" each get their own sentence, and any other value gives an empty subject.
     */
    private fun contactarSoporte() {
        val supportAddress = "ayuda@support.example";
        val subject = if (MainActivity.typeOfCard == "Credit") {
            "No recibí mi tarjeta de crédito Ejemplo."
        } else if (MainActivity.typeOfCard == "Debit") {
            "No recibí mi tarjeta de débito Ejemplo."
        } else {""}
        val body = "Hola,\n No he podido recibir mi tarjeta... ¿Me ayudan a revisar mi caso?  ."
        // ACTION_SENDTO with a mailto URI limits the choice to email apps. The subject and body
        // are put into the URI text as they stand.
        val intent =
            Intent(
                Intent.ACTION_SENDTO,
                Uri.parse("mailto:$supportAddress?cc=&subject=$subject&body=$body")
            )
        // The call sits in a try so that a device with no email handler does not crash on the tap.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No installed app handles mailto links; the tap does nothing.
        }
    }
    /**
     * Resets the icon to wrap_content so it sizes itself to the drawable set right after. A null
     * view or null layout params leaves it unchanged, and assigning layoutParams back makes the
     * change take effect.
     */
    private fun setupWrapContent(view: ImageView?) {
        val lineLayoutParams = view?.layoutParams
        lineLayoutParams?.height = LinearLayout.LayoutParams.WRAP_CONTENT
        lineLayoutParams?.width = LinearLayout.LayoutParams.WRAP_CONTENT
        view?.layoutParams = lineLayoutParams
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val navigationRootView = inflater.inflate(R.layout.fragment_second_tracing, container, false)
        step1 = navigationRootView.findViewById(R.id.status1)
        step2 = navigationRootView.findViewById(R.id.status2)
        step3 = navigationRootView.findViewById(R.id.status3)
        step4 = navigationRootView.findViewById(R.id.status4)
        textView1 = navigationRootView.findViewById(R.id.text_tracing_1)
        textView2 = navigationRootView.findViewById(R.id.text_tracing_2)
        textView3 = navigationRootView.findViewById(R.id.text_tracing_3)
        textView4 = navigationRootView.findViewById(R.id.text_tracing_4)
        textView6 = navigationRootView.findViewById(R.id.textView6)
        textEstimatedDate = navigationRootView.findViewById(R.id.textEstimatedDate)

        button_real_time = navigationRootView.findViewById(R.id.real_time)
        textView_error_msg_step3 = navigationRootView.findViewById(R.id.error_msg_status3)

        textViewContactar = navigationRootView.findViewById(R.id.contactSoporte)
        textViewContactar.setOnClickListener {
            contactarSoporte()
        }

        // An empty date hides the label. Otherwise only the text before the first space is parsed,
        // and it must be in yyyy-MM-dd form. It is shown again as day, full Spanish month name and
        // year after the "Fecha estimada" prefix.
        if (DeliveryData.estimatedDeliveryDate=="") {
            navigationRootView.findViewById<TextView>(R.id.textEstimatedDate)?.setVisibility(View.GONE)
        } else {
            navigationRootView.findViewById<TextView>(R.id.textEstimatedDate)?.setVisibility(View.VISIBLE)
            var fecha_estim = SimpleDateFormat("yyyy-MM-dd").parse(DeliveryData.estimatedDeliveryDate.split(" ")[0])
            val locale = Locale("es", "ES") // 'es' for Spanish and 'ES' for Spain
            var sdf = SimpleDateFormat("dd MMMM yyyy", locale)
            navigationRootView.findViewById<TextView>(R.id.textEstimatedDate)?.setText("Fecha estimada "+sdf.format(fecha_estim))
        }

        // The address is shown only when firstName is non-empty. INVISIBLE keeps the label's space
        // in the layout, where GONE would not.
        if (DeliveryData.firstName != ""){
            var shipingAddress = "Tu tarjeta será entregada a ${DeliveryData.firstName}\n en ${DeliveryData.street} ${DeliveryData.extNum} ${DeliveryData.col}, ${DeliveryData.city}\nReferencias: ${DeliveryData.refer}"
            textView6?.setText(shipingAddress)
        } else {
            textView6?.setVisibility(View.INVISIBLE)
        }
        return navigationRootView
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireArguments throws if the fragment was created without arguments. A bundle missing
        // the key returns 0, which falls to the else branch.
        val deliveryStatus = requireArguments().getInt(ARG_STATUS)

        // This font marks the label of the step that is currently in progress.
        val myFont = ResourcesCompat.getFont(context!!, R.font.lato_semibold)

        // Each branch turns earlier step icons into checks with dark-blue labels and gives the
        // current step a light-blue, semibold label. Later steps keep their layout defaults.
        when (deliveryStatus) {
            // Only the first step is highlighted as current. Statuses 5 and 6 below do exactly the
            // same.
            2 -> {
                step1?.setImageResource(R.drawable.ic_seguimiento_1)
                textView1?.setTextColor(resources.getColor(R.color.udt_blue_light))
                textView1?.typeface = myFont
            }
            // Step one is done and step two is current. step2 is resized first so its new icon is
            // not clipped to its layout size.
            3 -> {
                step1?.setImageResource(R.drawable.ic_blue_check)
                textView1?.setTextColor(resources.getColor(R.color.udt_dark_blue))
                textView2?.setTextColor(resources.getColor(R.color.udt_blue_light))
                textView2?.typeface = myFont

                setupWrapContent(step2)
                step2?.setImageResource(R.drawable.ic_seguimiento_1)

            }
            // Steps one and two are done. Step three is current and uses a different progress icon
            // from the earlier steps.
            4 -> {
                step1?.setImageResource(R.drawable.ic_blue_check)
                textView1?.setTextColor(resources.getColor(R.color.udt_dark_blue))

                setupWrapContent(step2)
                step2?.setImageResource(R.drawable.ic_blue_check)
                textView2?.setTextColor(resources.getColor(R.color.udt_dark_blue))
                textView3?.setTextColor(resources.getColor(R.color.udt_blue_light))
                textView3?.typeface = myFont

                setupWrapContent(step3)
                step3?.setImageResource(R.drawable.ic_seguimiento_2)

            }
            // All four steps are checked and all labels are dark blue. The address label is hidden
            // even when onCreateView filled it.
            8 -> {
                step1?.setImageResource(R.drawable.ic_blue_check)
                textView1?.setTextColor(resources.getColor(R.color.udt_dark_blue))

                setupWrapContent(step2)
                step2?.setImageResource(R.drawable.ic_blue_check)
                textView2?.setTextColor(resources.getColor(R.color.udt_dark_blue))
                textView3?.setTextColor(resources.getColor(R.color.udt_dark_blue))

                setupWrapContent(step3)
                step3?.setImageResource(R.drawable.ic_blue_check)
                setupWrapContent(step4)
                step4?.setImageResource(R.drawable.ic_blue_check)
                textView6?.setVisibility(View.INVISIBLE)
                textView4?.setTextColor(resources.getColor(R.color.udt_dark_blue))


            }
            5 -> {
                step1?.setImageResource(R.drawable.ic_seguimiento_1)
                textView1?.setTextColor(resources.getColor(R.color.udt_blue_light))
                textView1?.typeface = myFont
            }
            6 -> {
                step1?.setImageResource(R.drawable.ic_seguimiento_1)
                textView1?.setTextColor(resources.getColor(R.color.udt_blue_light))
                textView1?.typeface = myFont
            }
            else-> {
                step1?.setImageResource(R.drawable.ic_blue_check)
                textView1?.setTextColor(Color.parseColor("#0B1E3E"))

                setupWrapContent(step2)
                step2?.setImageResource(R.drawable.ic_blue_check)
                textView2?.setTextColor(resources.getColor(R.color.udt_dark_blue))
                textView3?.setTextColor(resources.getColor(R.color.udt_red_error))
                textView3?.text = "No pudimos entregarla"

                setupWrapContent(step3)
                step3?.setImageResource(R.drawable.ic_failed)
                setupWrapContent(step4)
                step4?.setImageResource(R.drawable.ic_seguimiento_2)
                textView4?.setText("Preparando el reenvío")
                textView4?.setTextColor(resources.getColor(R.color.udt_blue_light))
                textView4?.typeface = myFont
                textView_error_msg_step3?.setVisibility(View.VISIBLE)


                // This repeats the date formatting from onCreateView with the "Nueva fecha
                // estimada" prefix, replacing the text set there because onViewCreated runs
                // afterwards.
                if (DeliveryData.estimatedDeliveryDate=="") {
                    textEstimatedDate?.setVisibility(View.GONE)
                } else {
                    textEstimatedDate?.setVisibility(View.VISIBLE)
                    var fecha_estim = SimpleDateFormat("yyyy-MM-dd").parse(DeliveryData.estimatedDeliveryDate.split(" ")[0])
                    val locale = Locale("es", "ES") // 'es' for Spanish and 'ES' for Spain
                    var sdf = SimpleDateFormat("dd MMMM yyyy", locale)
                    textEstimatedDate?.setText("Nueva fecha estimada "+sdf.format(fecha_estim))
                }


            }

        }

    }
}
