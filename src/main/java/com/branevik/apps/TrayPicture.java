/*
 * Builds a 24-bit direct-palette image with per-pixel alpha, holding the logo on the left and a
 * badge to its right, each centered vertically. Logo pixels keep their palette color and the alpha
 * that alpha() reports. Badge pixels take fg, with their brightest channel as alpha. visiblePixels
 * counts the pixels whose alpha is above zero.
 */
package com.branevik.apps;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/// Composes the tray icon from a logo and a badge beside it.
final class TrayPicture {
  private TrayPicture() { }

  static ImageData compose(ImageData logo, ImageData badge, RGB fg, int margin) {
    // Example: a 16x16 logo, a margin of 2 and a 10x12 badge give a 28x16 image with the badge at
    // x 18, y 2.
    int w = logo.width + margin + badge.width;
    int h = Math.max(logo.height, badge.height);
    ImageData out = new ImageData(w, h, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
    out.alphaData = new byte[w * h]; /// all transparent
    /// The logo with its own colors and alpha, centered vertically.
    int ly = (h - logo.height) / 2;
    for (int y = 0; y < logo.height; y++)
      for (int x = 0; x < logo.width; x++) {
        out.setPixel(x, y + ly, rgb(logo.palette.getRGB(logo.getPixel(x, y))));
        out.setAlpha(x, y + ly, alpha(logo, x, y));
      }
    /// The badge beside it in the given color, its brightest channel used
    /// as coverage; black pixels stay transparent.
    int bx = logo.width + margin, by = (h - badge.height) / 2;
    int ink = rgb(fg);
    for (int y = 0; y < badge.height; y++)
      for (int x = 0; x < badge.width; x++) {
        RGB c = badge.palette.getRGB(badge.getPixel(x, y));
        // Example: a grey 128,128,128 badge pixel is drawn in fg at alpha 128.
        int a = Math.max(c.red, Math.max(c.green, c.blue));
        if (a != 0) { out.setPixel(bx + x, by + y, ink); out.setAlpha(bx + x, by + y, a); }
      }
    return out;
  }

  /**
   * Packs the color as 0xRRGGBB, matching the palette masks used in compose.
   */
  static int rgb(RGB c) { return (c.red << 16) | (c.green << 8) | c.blue; }

  /**
   * Checks per-pixel alpha first, then global alpha, then the transparent pixel index, and
   * otherwise treats the pixel as opaque.
   */
  static int alpha(ImageData d, int x, int y) {
    if (d.alphaData != null) return d.getAlpha(x, y);
    if (d.alpha != -1) return d.alpha;
    if (d.transparentPixel != -1 && d.getPixel(x, y) == d.transparentPixel) return 0;
    return 255;
  }

  static int visiblePixels(ImageData d) {
    int n = 0;
    for (int y = 0; y < d.height; y++)
      for (int x = 0; x < d.width; x++)
        if (alpha(d, x, y) > 0) n++;
    return n;
  }
}
