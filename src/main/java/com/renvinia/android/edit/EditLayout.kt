package com.renvinia.android.edit

enum class EditLayout {
    PHONE, TABLET;

    companion object {
        // Minimum width in dp from which the tablet layout is used (600dp: a 7” tablet)
        const val tabletWidthDp = 600

        /**
         * Exactly 600dp already gives TABLET; 599dp gives PHONE.
         */
        fun editLayoutForWidthDp(widthDp: Int): EditLayout {
            return if (widthDp >= tabletWidthDp) EditLayout.TABLET else EditLayout.PHONE
        }
    }

}
