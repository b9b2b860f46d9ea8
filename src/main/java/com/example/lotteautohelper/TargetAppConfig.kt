/*
 * Groups the fixed strings that identify the target app and its screens. These are the package,
 * screen titles with anchor texts, keyword lists for the main tiles, the delivery and photo
 * screens, the menu button and the gallery, and menu view ids built from the package. Most texts
 * are written as Unicode escapes. A few titles and anchors are plain literals.
 */
package com.example.lotteautohelper

object TargetAppConfig {
    /**
     * The accessibility service watches and launches this package, and MENU_VIEW_ID_CANDIDATES are
     * built from it, so changing it changes every candidate id.
     */
    const val TARGET_PACKAGE = "com.ldcc.lemp.smapp"
    const val TITLE_KEYWORD = "\uB86F\uB370\uD0DD\uBC30"
    const val DELIVERY_PLACE_TEXT = "\uBB38\uC55E"

    const val SEND_BUTTON_TEXT = "\uC804\uC1A1"

    val MAIN_HEADER_TEXTS = listOf(
        "\uC774\uB2EC\uC758 \uC2E4\uC801\uD604\uD669",
        "\uAE08\uC77C\uC9D1\uBC30\uC1A1",
    )
    val MAIN_TILE_TEXTS = listOf(
        "\uC9D1\uBC30\uC608\uC815",
        "\uC9D1\uBC30\uCD9C\uBC1C",
        "\uC9D1\uD558\uC644\uB8CC",
        "\uBC30\uB2EC\uC644\uB8CC",
        "\uC9C0\uB3C4",
        "\uC8FC\uC694\uACE0\uAC1D",
        "\uACBD\uB85C\uC548\uB0B4",
        "\uC0AC\uC9C4\uC804\uC1A1",
        "\uC9D1\uBC30\uD604\uD669",
    )

    val DELIVERY_KEYWORDS = listOf(
        "\uC9D1\uBC30\uB2EC",
        "\uC9D1\uBC30\uB2EC\uC608\uC815",
    )
    val DELIVERY_COMPLETE_KEYWORDS = listOf(
        "\uBC30\uB2EC\uC644\uB8CC",
    )
    /**
     * The title and DELIVERY_COMPLETE_SCREEN_ANCHORS are separate values, so they can be changed
     * independently.
     */
    const val DELIVERY_COMPLETE_SCREEN_TITLE = "배달완료"
    val DELIVERY_COMPLETE_SCREEN_ANCHORS = listOf(
        "구역",
        "인수자",
        "자동",
    )
    const val PHOTO_TRANSFER_TITLE = "사진전송"
    val PHOTO_TRANSFER_KEYWORDS = listOf(
        "\uC0AC\uC9C4\uC804\uC1A1",
    )
    const val SENT_CONFIRMATION_TEXT = "\uC804\uC1A1\uD588\uC2B5\uB2C8\uB2E4"

    // Keywords for locating the menu button and the gallery.
    val MENU_TEXT_KEYWORDS = listOf(
        "\uBA54\uB274",
        "\uC804\uCCB4\uBA54\uB274",
        "menu",
    )
    /**
     * This list contains every MENU_TEXT_KEYWORDS entry, plus "drawer", "navigation" and "more".
     */
    val MENU_DESC_KEYWORDS = listOf(
        "\uBA54\uB274",
        "\uC804\uCCB4\uBA54\uB274",
        "drawer",
        "navigation",
        "menu",
        "more",
    )
    /**
     * This list mixes escaped entries with the lowercase English words "gallery" and "image".
     */
    val GALLERY_KEYWORDS = listOf(
        "\uAC24\uB7EC\uB9AC",
        "\uC568\uBC94",
        "\uC0AC\uC9C4",
        "gallery",
        "image",
    )

    // Candidate view ids for the menu button.
    val MENU_VIEW_ID_CANDIDATES = listOf(
        "$TARGET_PACKAGE:id/menu",
        "$TARGET_PACKAGE:id/btn_menu",
        "$TARGET_PACKAGE:id/iv_menu",
        "$TARGET_PACKAGE:id/img_menu",
        "$TARGET_PACKAGE:id/navigation",
        "$TARGET_PACKAGE:id/action_menu",
    )
}
