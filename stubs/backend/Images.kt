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
