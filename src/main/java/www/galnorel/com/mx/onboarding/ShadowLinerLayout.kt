package www.galnorel.com.mx.onboarding

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

import www.galnorel.com.mx.R

/**
 * Un linear layout que genera el background con el mismo tamaño de este layout con esquinas
 * redondas y una sombra con el color de la variable R.color.shadow
 */

 class ShadowLinerLayout : LinearLayout {
    /**
     * These are the defaults used when no XML attribute overrides them. corner_radius and
     * shadowColor hold resource IDs, not pixel sizes or ARGB colors.
     */
    var shadowBlur = 15.0f
    var shadowXTranslation = 0f
    var shadowYTranslation = 0f
    var corner_radius = R.dimen.card_corner_radius
    var shadowColor: Int = R.color.shadow

    constructor(context: Context?) : super(context){
        initBackground(context, null)
    }

    /**
     * Padding is read once, here, when the view is built. Later padding changes do not rebuild the
     * shadow.
     */
    private fun initBackground(context: Context?, attrs: AttributeSet?) {
        if(context != null && attrs != null){
            val attributes = context.obtainStyledAttributes(attrs,
                R.styleable.RoundLinerLayoutNormal)

            if (attributes.hasValue(R.styleable.RoundLinerLayoutNormal_shadowBlur)) {
                shadowBlur = attributes.getFloat(R.styleable.RoundLinerLayoutNormal_shadowBlur, 0f)
            }
            if (attributes.hasValue(R.styleable.RoundLinerLayoutNormal_xTranslation)) {
                shadowXTranslation =
                    attributes.getDimension(R.styleable.RoundLinerLayoutNormal_xTranslation, 0f)
            }
            if (attributes.hasValue(R.styleable.RoundLinerLayoutNormal_yTranslation)) {
                shadowYTranslation =
                    attributes.getDimension(R.styleable.RoundLinerLayoutNormal_yTranslation, 0f)
            }
            // Corners stay round unless useRoundCorners is present and explicitly false. In that
            // case the radius resource switches to R.dimen.zero.
            if (attributes.hasValue(R.styleable.RoundLinerLayoutNormal_useRoundCorners) && !attributes.getBoolean(R.styleable.RoundLinerLayoutNormal_useRoundCorners, true)) {
                corner_radius = R.dimen.zero
            }
            // The TypedArray must be recycled after all attributes are read.
            attributes.recycle()
        }

        val d = generateBackgroundWithShadow(
            this,
            R.color.udt_white,
            corner_radius,
            paddingLeft,
            paddingTop,
            paddingRight,
            paddingBottom,
            shadowBlur,
            shadowXTranslation.toInt(),
            shadowYTranslation.toInt(),
            shadowColor
        )

        background = d
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs){
        initBackground(context, attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr){
        initBackground(context, attrs)
    }

    companion object {
        /**
         * Genera un layer drawable con una forma redonda de fondo y una forma redonda con una
         * sombra
         * @param view que recibirá el background
         * @param backgroundColor color del fondo
         * @param cornerRadius radio del fondo
         * @param paddingLeft
         * @param paddingTop
         * @param paddingRight
         * @param paddingBottom sobre el view
         * @param shadowBlur nivel de la sombra
         * @param xTranslation: Desplazamiento de la sombra en el eje X en pixeles
         * @param yTranslation: Desplazamiento de la sombra en el eje Y en pixeles
         * @param shadowColor: Color de la sombra
         */
        fun generateBackgroundWithShadow(
            view: View, @ColorRes backgroundColor: Int,
            @DimenRes cornerRadius: Int,
            paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int,
            shadowBlur: Float, xTranslation: Int, yTranslation: Int,
            @ColorRes shadowColor: Int
        ): Drawable {

            // Color resource IDs are resolved to ARGB values against the view's context.
            val fillColor = ContextCompat.getColor(view.context, shadowColor)
            val backColor = ContextCompat.getColor(view.context, backgroundColor)

            val padding = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)
            val radius = view.context.resources.getDimension(cornerRadius)
            // These are eight values, one x/y radius pair for each of the four corners, and all
            // use the same radius.
            val outerRadius = floatArrayOf(
                radius, radius, radius, radius,
                radius, radius,
                radius, radius
            )

            val shapeDrawablePadding = ShapeDrawable()
            shapeDrawablePadding.setPadding(padding)
            shapeDrawablePadding.paint.color = fillColor
            // BlurMaskFilter requires a radius above zero, so a shadowBlur of 0 is not accepted.
            shapeDrawablePadding.paint.maskFilter =
                BlurMaskFilter(shadowBlur, BlurMaskFilter.Blur.NORMAL)
            shapeDrawablePadding.shape = RoundRectShape(outerRadius, null, null)

            // shape for background
            val shapeDrawable = ShapeDrawable()
            shapeDrawable.setPadding(padding)
            shapeDrawable.paint.color = backColor

            shapeDrawable.shape = RoundRectShape(outerRadius, null, null)

            //create a layer
            val backgroundDrawable =  LayerDrawable(arrayOf(shapeDrawablePadding, shapeDrawable))
            // Layer 0 is the shadow, drawn under the background. Its inset is the padding shifted
            // by the translation. With padding 10 and xTranslation 4, the left inset is 14 and the
            // right inset is 6, which moves the shadow 4 px right.
            backgroundDrawable.setLayerInset(
                0,
                paddingLeft + xTranslation,
                paddingTop + yTranslation,
                paddingRight - xTranslation,
                paddingBottom - yTranslation
            )
            return backgroundDrawable
        }
    }
}
