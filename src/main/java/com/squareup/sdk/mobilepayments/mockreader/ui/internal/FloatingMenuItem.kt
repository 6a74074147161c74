/*
 * Describes the rows of the mock reader's floating menu as a sealed hierarchy in which every
 * subclass fixes a ViewType, and that ViewType carries the layout resource for the row. Headers
 * and preview rows hold one string resource, Items hold a string and a drawable, and Divider holds
 * nothing. SelectableItem is the only data class and carries its own selection state and id.
 * Grouping actions under MagstripeItem and ContactlessItem lets code match every action of one
 * reader with a single type check.
 */
package com.squareup.sdk.mobilepayments.mockreader.ui.internal

import androidx.annotation.StringRes
import com.squareup.sdk.mobilepayments.mockreader.ui.R
import com.squareup.sdk.mobilepayments.mockreader.ui.internal.FloatingMenuItem.ViewType.DIVIDER
import com.squareup.sdk.mobilepayments.mockreader.ui.internal.FloatingMenuItem.ViewType.HEADER
import com.squareup.sdk.mobilepayments.mockreader.ui.internal.FloatingMenuItem.ViewType.ITEM
import com.squareup.sdk.mobilepayments.mockreader.ui.internal.FloatingMenuItem.ViewType.PREVIEW_SELECTED_ITEM
import com.squareup.sdk.mobilepayments.mockreader.ui.internal.FloatingMenuItem.ViewType.SELECTABLE

internal sealed class FloatingMenuItem(val viewType: ViewType) {

  /**
   * Each subclass passes one of these to the base constructor, so viewType alone decides which
   * layout a row uses.
   */
  enum class ViewType(val resourceId: Int) {
    HEADER(R.layout.mpsdk_menu_header_layout),
    PREVIEW_SELECTED_ITEM(R.layout.mpsdk_menu_preview_selected_item_layout),
    ITEM(R.layout.mpsdk_menu_item_layout),
    DIVIDER(R.layout.mpsdk_menu_divider_layout),
    SELECTABLE(R.layout.mpsdk_menu_selectable_layout)
  }

  /**
   * Headers are singleton objects, so they compare by identity.
   */
  sealed class Header(@StringRes val textId: Int) : FloatingMenuItem(HEADER) {
    object CardBrandHeader : Header(
      R.string.mpsdk_card_brand
    )

    object MagstripeHeader : Header(
      R.string.mpsdk_magstripe_reader
    )

    object ContactlessHeader : Header(
      R.string.mpsdk_contactless_and_chip_reader
    )

    object PaymentBehaviorHeader : Header(
      R.string.mpsdk_payment_behavior
    )

    object PaymentDetailsHeader : Header(
      R.string.mpsdk_payment_details
    )
  }

  /**
   * These reuse the same strings as CardBrandHeader and PaymentBehaviorHeader but use the preview
   * layout instead of the header one.
   */
  sealed class PreviewSelectedItem(@StringRes val textId: Int) : FloatingMenuItem(
    PREVIEW_SELECTED_ITEM
  ) {
    object CardBrand : PreviewSelectedItem(
      R.string.mpsdk_card_brand
    )

    object PaymentBehavior : PreviewSelectedItem(
      R.string.mpsdk_payment_behavior
    )
  }

  sealed class Item(val textId: Int, val iconId: Int) : FloatingMenuItem(ITEM) {
    sealed class MagstripeItem(textId: Int, iconId: Int) : Item(textId, iconId) {
      object Connect : MagstripeItem(
        R.string.mpsdk_create_magstripe_reader,
        R.drawable.mpsdk_ic_magstripe_reader
      )

      object Swipe : MagstripeItem(
        R.string.mpsdk_swipe_card,
        R.drawable.mpsdk_ic_magstripe_reader
      )

      /**
       * Shares its text and icon with ContactlessItem.Remove, so the two differ only by their
       * type.
       */
      object Remove : MagstripeItem(
        R.string.mpsdk_remove_reader,
        R.drawable.mpsdk_ic_remove_reader
      )
    }

    sealed class ContactlessItem(textId: Int, iconId: Int) : Item(textId, iconId) {
      object Connect : ContactlessItem(
        R.string.mpsdk_create_contactless_reader,
        R.drawable.mpsdk_ic_contactless_reader
      )

      object Pair : ContactlessItem(
        R.string.mpsdk_pair_reader, R.drawable.mpsdk_ic_contactless_reader
      )

      object StopPairing : ContactlessItem(
        R.string.mpsdk_stop_pairing,
        R.drawable.mpsdk_ic_remove_reader
      )

      object InsertCard : ContactlessItem(
        R.string.mpsdk_insert_card,
        R.drawable.mpsdk_ic_insert_card
      )

      object RemoveCard : ContactlessItem(
        R.string.mpsdk_remove_card,
        R.drawable.mpsdk_ic_remove_card
      )

      object TapCard : ContactlessItem(
        R.string.mpsdk_tap_card,
        R.drawable.mpsdk_ic_tap_card
      )

      object Remove : ContactlessItem(
        R.string.mpsdk_remove_reader,
        R.drawable.mpsdk_ic_remove_reader
      )

    }

    /**
     * Sits directly under Item, outside both reader groups, so it matches neither MagstripeItem
     * nor ContactlessItem.
     */
    object PaymentDetailsMenuItem : Item(R.string.mpsdk_payment_details, R.drawable.mpsdk_ic_settings)
  }

  /**
   * Rows between sections carry no data beyond their view type.
   */
  object Divider : FloatingMenuItem(DIVIDER)

  /**
   * As a data class, two entries with the same name, selection state and id are equal. Changing
   * the selection means building a new value, and id tells apart entries that share a name.
   */
  data class SelectableItem(
    @StringRes val nameRes: Int,
    val isSelected: Boolean,
    val id: Int
  ) : FloatingMenuItem(SELECTABLE)
}
