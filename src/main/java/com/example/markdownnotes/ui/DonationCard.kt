/*
 * Paints a fixed 1200×1750 poster into a new ARGB_8888 bitmap. The order is a cream background,
 * then title and subtitle, then two white rounded cards side by side, each holding a QR image
 * above a centered label, then a footer and a brand line. Both QR resources are decoded, drawn and
 * recycled before the function returns, so the caller owns only the returned bitmap.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

import com.example.markdownnotes.R

/**
 * Builds the donation image with the Alipay and WeChat Pay QR cards.
 */
fun createDonationBitmap(context: Context): Bitmap {
    val width = 1200
    val height = 1750
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.rgb(255, 251, 240))

    val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(62, 39, 35)
        textSize = 92f
        isFakeBoldText = true
    }
    val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(120, 90, 80)
        textSize = 40f
    }
    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(62, 39, 35)
        textSize = 46f
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    canvas.drawText("支持开发者", 90f, 160f, titlePaint)
    canvas.drawText("如果「速记」对你有帮助，可以扫码随喜支持，感谢。", 90f, 235f, subPaint)

    // When decodeResource returns null, drawQrCard still draws the card and label and leaves out
    // the image.
    val alipay = BitmapFactory.decodeResource(context.resources, R.drawable.alipay_qr)
    val wechat = BitmapFactory.decodeResource(context.resources, R.drawable.wechatpay_qr)
    val top = 330f
    val cardWidth = 500f
    val cardHeight = 1050f
    val gap = 50f
    val leftX = 70f
    // The right card starts at 70 + 500 + 50 = 620 and ends at 1120.
    val rightX = leftX + cardWidth + gap

    fun drawQrCard(x: Float, label: String, qr: Bitmap?) {
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawRoundRect(RectF(x, top, x + cardWidth, top + cardHeight), 36f, 36f, cardPaint)
        if (qr != null) {
            // The insets are 28px on the sides and top and 120px at the bottom, which keeps a
            // strip free for the label.
            val dest = RectF(x + 28f, top + 28f, x + cardWidth - 28f, top + cardHeight - 120f)
            canvas.drawBitmap(qr, null, dest, Paint(Paint.ANTI_ALIAS_FLAG))
        }
        // labelPaint is center-aligned, so x is the card's midpoint and the baseline is 330 + 1050
        // - 38 = 1342.
        canvas.drawText(label, x + cardWidth / 2f, top + cardHeight - 38f, labelPaint)
    }

    drawQrCard(leftX, "支付宝", alipay)
    drawQrCard(rightX, "微信支付", wechat)

    val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(120, 90, 80)
        textSize = 38f
    }
    // The footer baseline is 330 + 1050 + 120 = 1500, below both cards.
    canvas.drawText("打开支付宝或微信「扫一扫」即可。", 90f, top + cardHeight + 120f, footerPaint)

    val brandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(160, 130, 115)
        textSize = 34f
    }
    canvas.drawText("速记 · 感谢支持", 90f, height - 70f, brandPaint)

    // Recycling happens only after both cards are drawn, because the pixels are already copied
    // onto the canvas.
    alipay?.recycle()
    wechat?.recycle()
    return bitmap
}
