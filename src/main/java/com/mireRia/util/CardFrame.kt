package com.mireRia.util

/**
 * Normalized placeholder frame describing where the card image is expected within the preview.
 * Values are 0..1 fractions of the preview view bounds(top-left => (left, top)).
 */
data class CardFrame(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    companion object {
        /** Card aspect ratio. */
        private const val CARD_RATIO = 1.75f // height / width

        /**
         * Deterministic frame for a preview of [viewWidth] x [viewHeight]. In portrait the card sits
         *  roughly centered, but shifted up slightly. In landscape, it is a wide rectangle.
         */
        fun forView(viewWidth: Float, viewHeight: Float, vertical: Boolean): CardFrame {
            // Non-positive view sizes would divide by zero below, so they fall back to the whole
            // view.
            if (viewWidth <= 0f || viewHeight <= 0f) return CardFrame(0f, 0f, 1f, 1f)
            var cardW: Float; var cardH: Float
            if (vertical) {
                // Height is capped at 60% of the view.
                cardH = viewHeight * 0.60f
                cardW = cardH / CARD_RATIO
                // If derived width too wide, constrain by width.
                if (cardW > viewWidth * 0.80f) {
                    cardW = viewWidth * 0.80f
                    // In portrait the card is taller than wide: width = height / 1.75. It is at
                    // most 0.6H tall and 0.8W wide.
                    cardH = cardW * CARD_RATIO
                }
            } else {
                // Horizontal landscape orientation: allow a card depicted horizontally roughly 0.9W x 0.6H.
                cardW = viewWidth * 0.90f
                val derivedH = cardW / CARD_RATIO
                if (derivedH > viewHeight * 0.60f) {
                    cardH = viewHeight * 0.60f
                    // In landscape the card lies sideways, so the ratio becomes width / height.
                    // Hitting the height cap here always gives a width under 0.9W.
                    cardW = cardH * CARD_RATIO
                } else {
                    cardH = derivedH
                }
            }
            // Vertically center (slightly above center) with 0.42 factor.
            val cx = viewWidth / 2f; val cy = viewHeight * 0.42f // slightly raised center
            // Example for 1080x1920 portrait: cardH 1152, cardW 658, cx 540, cy 806. That gives
            // left 0.195, top 0.12. With cardH at most 0.6H, top and bottom always stay within
            // 0.12..0.72.
            val l = (cx - cardW / 2f) / viewWidth; val t = (cy - cardH / 2f) / viewHeight
            val r = (cx + cardW / 2f) / viewWidth; val b = (cy + cardH / 2f) / viewHeight
            return CardFrame(l, t, r, b)
        }
    }
}
