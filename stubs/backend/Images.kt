/*
 * STAND-IN for the app's own server (not part of the app): the pictures it would serve (menu
 * icons, operator and bank logos, banners, intro pictures, product photos). Each is a small plain
 * PNG in a colour taken from its path, so that different pictures look different.
 */
package stub.backend

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object Images {
    private val exts = listOf(".png", ".jpg", ".jpeg", ".webp", ".gif", ".svg")

    fun isImagePath(path: String): Boolean = exts.any { path.lowercase().endsWith(it) }

    fun png(path: String, width: Int = 96, height: Int = 96): Reply {
        System.setProperty("java.awt.headless", "true")
        val h = path.hashCode()
        val color = Color.getHSBColor(((h ushr 8) and 0xff) / 255f, 0.55f, 0.85f)
        val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = color
        g.fillRect(0, 0, width, height)
        g.color = color.darker()
        g.fillRect(width / 4, height / 4, width / 2, height / 2)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return Reply(200, out.toByteArray(), "image/png")
    }
}

/**
 * STAND-IN for the outside QR-image services the app asks by a fixed address
 * (LinkReferralActivity: api.qrserver.com v1/create-qr-code/?size=WxH&data=..;
 * TransferInstructionActivity: chart.googleapis.com chart?cht=qr&chs=WxH&chl=..):
 * a real QR code of the data asked, drawn with ZXing.
 */
object QrImages {
    fun qrserver(c: Call): Reply = qr(c.query["data"] ?: "", c.query["size"])

    fun chart(c: Call): Reply {
        if (c.query["cht"] != "qr") return Reply.json(jsonOf("error" to "true", "message" to "cht=qr saja yang didukung"), 400)
        return qr(c.query["chl"] ?: "", c.query["chs"])
    }

    private fun qr(data: String, size: String?): Reply {
        if (data.isEmpty()) return Reply.json(jsonOf("error" to "true", "message" to "data kosong"), 400)
        val parts = (size ?: "200x200").lowercase().split("x")
        val w = parts.getOrNull(0)?.toIntOrNull()?.coerceIn(50, 1000) ?: 200
        val h = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(50, 1000) ?: w
        System.setProperty("java.awt.headless", "true")
        val hints = mapOf(com.google.zxing.EncodeHintType.CHARACTER_SET to "UTF-8", com.google.zxing.EncodeHintType.MARGIN to 1)
        val m = com.google.zxing.qrcode.QRCodeWriter().encode(data, com.google.zxing.BarcodeFormat.QR_CODE, w, h, hints)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until m.height) for (x in 0 until m.width) img.setRGB(x, y, if (m.get(x, y)) 0x000000 else 0xFFFFFF)
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return Reply(200, out.toByteArray(), "image/png")
    }
}
