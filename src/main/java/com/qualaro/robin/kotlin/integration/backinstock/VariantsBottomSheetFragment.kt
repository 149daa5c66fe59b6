/*
 * Bottom sheet that shows a product's name as a heading and one row per variant with its title and
 * price separated by two spaces. Tapping a row dismisses the sheet and then tells the given
 * product adapter that all its data changed.
 */
package com.qualaro.robin.kotlin.integration.backinstock

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import adapters.ProductWidgetAdapter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.qualaro.model.Product
import com.qualaro.model.Variant
import delegates.textView

class VariantsBottomSheetFragment(
    context: Context,
    private val product: Product,
    activity: Activity,
    selectedVariantId: String?,
    onVariantChosen: ((Variant) -> Unit)?,
    private val adapter: ProductWidgetAdapter
) : BottomSheetDialogFragment() {

    /**
     * Rows are built on each onCreateView from the product passed to the constructor. With no
     * variants, only the heading shows.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(textView(this).apply { text = product.name; textSize = 20f })
            for (variant in product.variants) addView(textView(this).apply {
                text = variant.title + "  " + variant.price
                setOnClickListener {
                    dismiss()
                    // Runs after dismiss; it makes the product list that opened the sheet rebind
                    // every cell.
                    adapter.notifyDataSetChanged()
                }
            })
        }
}
