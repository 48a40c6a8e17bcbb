/*
 * Static Graphics2D helpers that draw arrows between two points with an optional label, place text
 * around an anchor with horizontal and vertical alignment, rotation, underline, background fill or
 * horizontal stretch, draw a name followed by a smaller lowered index, measure text, and turn
 * colour names or numeric strings into colours. The drawing routines shift the graphics origin to
 * the anchor, rotate it and sometimes scale it or change the font. They undo these changes
 * afterwards in reverse order, so the caller's transform and font come back. Most arrow overloads
 * pass defaults on to the full drawArrow, which draws its label through drawString.
 */
package drabevan.graphic.coords;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

public abstract class GO {

  public static enum ORIENTATIONX {
    LEFT, CENTER, RIGHT
  };

  public static enum ORIENTATIONY {
    BOTTOM, CENTER, TOP
  };

  /**
   * Default head length for overloads that take no explicit length; it is public and mutable, so a
   * change affects every later call.
   */
  public static int arrowLength = 20;

  /**
   * Default head half-width; the head triangle spans plus and minus this value around the shaft,
   * so its base is twice as wide.
   */
  public static int arrowWidth = 5;

  public static final int RIGHT = 1;

  public static final int LEFT = 2;

  public static final int CENTER = 3;

  public static final int UP = 4;

  public static final int DOWN = 5;

  /**
   * Same as the full version with flip false, so any label sits above the shaft.
   */
  public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, String var,
      String index, int length, int width, double w, boolean underline) {
    drawArrow(g, x1, y1, x2, y2, var, index, length, width, w, underline, false);
  }

  /**
   * The full arrow routine that every other overload reaches.
   */
  public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, String var,
      String index, int length, int width, double w, boolean underline, boolean flip) {
    // The start-to-end vector; its atan2 angle rotates the frame so the arrow can be drawn along
    // the positive x-axis.
    double x = (double) x2 - x1;
    double y = (double) y2 - y1;
    double arg = Math.atan2(y, x);
    double abs = Math.sqrt(x * x + y * y);
    // The length is truncated to int, so points less than one pixel apart give 0 and nothing is
    // drawn.
    int l = (int) abs;
    if (l > 0) {
      // Translate, then rotate, so the shaft runs from (0,0) to (l,0); the two steps are undone in
      // reverse order at the end of the block.
      g.translate(x1, y1);
      g.rotate(arg);
      g.drawLine(0, 0, l, 0);
      // The head and label are drawn only when the shaft is longer than the head. With length 20
      // and points 15 apart, only the line appears.
      if (l > length) {
        int[] xP = new int[3];
        int[] yP = new int[3];
        // Triangle with its tip at (l,0) and its base at l-length. With the defaults and l=100 the
        // points are (80,5), (100,0) and (80,-5).
        xP[0] = l - length;
        yP[0] = width;
        xP[1] = l;
        yP[1] = 0;
        xP[2] = l - length;
        yP[2] = -width;

        g.fillPolygon(xP, yP, 3);
        // Perpendicular label offset in the rotated frame: 22 px on the positive-y side when
        // flipped, otherwise 32 px on the negative side. The label is centred at the shaft
        // midpoint at height 40.
        int fy = flip ? 22 : -32;
        // w is in degrees in all three branches: the index overload converts it itself, and the
        // others get Math.toRadians here. Two empty strings give no label; a null string fails on
        // length().
        if (var.length() > 0 && index.length() > 0) {
          drawString(g, var, index, l / 2, fy, 40, ORIENTATIONX.CENTER, ORIENTATIONY.CENTER, w,
              underline);
        } else if (var.length() > 0) {
          drawString(g, var, l / 2, fy, 40, ORIENTATIONX.CENTER, ORIENTATIONY.CENTER,
              Math.toRadians(w));
        } else if (index.length() > 0) {
          drawString(g, index, l / 2, fy, 40, ORIENTATIONX.CENTER, ORIENTATIONY.CENTER,
              Math.toRadians(w));
        }
      }
      g.rotate(-arg);
      g.translate(-x1, -y1);
    }
  }

  /**
   * No label rotation.
   */
  public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, String var,
      String index, int length, int width, boolean underline) {
    drawArrow(g, x1, y1, x2, y2, var, index, length, width, 0., underline);
  }

  public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, String var,
      String index, double w, boolean underline) {
    drawArrow(g, x1, y1, x2, y2, var, index, arrowLength, arrowWidth, w, underline);
  }

  public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, String var,
      String index, boolean underline) {
    drawArrow(g, x1, y1, x2, y2, var, index, arrowLength, arrowWidth, 0., underline);
  }

  public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, String var,
      String index, boolean underline, boolean flip) {
    drawArrow(g, x1, y1, x2, y2, var, index, arrowLength, arrowWidth, 0., underline, flip);
  }

  /**
   * A bare arrow with the default head and no label.
   */
  public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2) {
    drawArrow(g, x1, y1, x2, y2, "", "", false);
  }

  public static void drawArrow(Graphics2D g, IVect v1, IVect v2) {
    drawArrow(g, v1.x, v1.y, v2.x, v2.y, "", "", false);
  }

  public static void drawArrow(Graphics2D g, IVect v1, IVect v2, String var, String index,
      boolean underline) {
    drawArrow(g, v1.x, v1.y, v2.x, v2.y, var, index, underline);
  }

  public static void drawArrow(Graphics2D g, IVect v1, IVect v2, String var, String index,
      int length, int width, boolean underline) {
    drawArrow(g, v1.x, v1.y, v2.x, v2.y, var, index, length, width, 0., underline);
  }

  public static void drawString(Graphics2D g, String s, int px, int py, int height,
      ORIENTATIONX ox, ORIENTATIONY oy, double arg) {
    drawString(g, s, px, py, height, ox, oy, arg, false);
  }

  /**
   * arg is in radians here.
   */
  public static void drawString(Graphics2D g, String s, int px, int py, int height,
      ORIENTATIONX ox, ORIENTATIONY oy, double arg, boolean underline) {
    // Heights of 3 or less draw nothing and leave the font untouched.
    if (height > 3) {
      Font font = g.getFont();
      // Only the size changes; family and style are kept, and the caller's font is set back after
      // drawing.
      g.setFont(new Font(font.getFamily(), font.getStyle(), height));
      FontMetrics fm = g.getFontMetrics();
      // b is the advance width and h is the ascent. An empty string gives b=0, so nothing is
      // drawn.
      int b = fm.stringWidth(s);
      int h = fm.getAscent();
      if (b > 0) {
        g.translate(px, py);
        g.rotate(arg);
        int x = 0, y = 0;
        // Horizontal start of the text relative to the anchor. RIGHT ends 2 px before the anchor,
        // LEFT starts 2 px after it and CENTER straddles it; for b=40 these give -42, 2 and -20. A
        // null orientation leaves 0.
        if (ox == ORIENTATIONX.RIGHT) {
          x = -b - 2;
        }
        if (ox == ORIENTATIONX.LEFT) {
          x = 2;
        }
        if (ox == ORIENTATIONX.CENTER) {
          x = -b / 2;
        }
        // y is the baseline. BOTTOM puts the text just above the anchor, TOP puts the baseline h+2
        // below it, and CENTER puts it h/2 below so the ascent is roughly centred.
        if (oy == ORIENTATIONY.BOTTOM) {
          y = -2;
        }
        if (oy == ORIENTATIONY.CENTER) {
          y = h / 2;
        }
        if (oy == ORIENTATIONY.TOP) {
          y = h + 2;
        }
        g.drawString(s, x, y);
        if (underline) {
          // The underline runs along the baseline for the full text width.
          g.drawLine(x, y, x + b, y);
        }
        g.rotate(-arg);
        g.translate(-px, -py);
      }
      g.setFont(font);
    }
  }

  /**
   * Like the underline variant, but paints a background box behind the text; arg is in radians.
   */
  public static void drawString(Graphics2D g, String s, int px, int py, int height,
      ORIENTATIONX ox, ORIENTATIONY oy, double arg, Color bgColor) {
    if (height > 3) {
      Color c = g.getColor();
      Font font = g.getFont();
      g.setFont(new Font(font.getFamily(), font.getStyle(), height));
      FontMetrics fm = g.getFontMetrics();
      int b = fm.stringWidth(s);
      int h = fm.getAscent();
      if (b > 0) {
        g.translate(px, py);
        g.rotate(arg);
        int x = 0, y = 0;
        if (ox == ORIENTATIONX.RIGHT) {
          x = -b - 2;
        }
        if (ox == ORIENTATIONX.LEFT) {
          x = 2;
        }
        if (ox == ORIENTATIONX.CENTER) {
          x = -b / 2;
        }
        if (oy == ORIENTATIONY.BOTTOM) {
          y = -2;
        }
        if (oy == ORIENTATIONY.CENTER) {
          y = h / 2;
        }
        if (oy == ORIENTATIONY.TOP) {
          y = h + 2;
        }
        g.setColor(bgColor);
        // The box runs from the ascent top (y-h) to 4 px below the baseline and is 4 px wider than
        // the text. It is filled first, and the caller's colour is restored before the text is
        // drawn in it.
        g.fillRect(x, y - h, b + 4, h + 4);
        g.setColor(c);
        g.drawString(s, x, y);
        g.rotate(-arg);
        g.translate(-px, -py);
      }
      g.setFont(font);
    }
  }

  /**
   * Like the plain variant, but can stretch the text horizontally to a given pixel width; arg is
   * in radians.
   */
  public static void drawString(Graphics2D g, String s, int px, int py, int height, int width,
      ORIENTATIONX ox, ORIENTATIONY oy, double arg, boolean underline) {
    if (height > 3) {
      Font font = g.getFont();
      g.setFont(new Font(font.getFamily(), font.getStyle(), height));
      FontMetrics fm = g.getFontMetrics();
      int b = fm.stringWidth(s);
      int h = fm.getAscent();
      if (b > 0) {
        g.translate(px, py);
        g.rotate(arg);
        int x = 0, y = 0;
        if (ox == ORIENTATIONX.RIGHT) {
          x = -b - 2;
        }
        if (ox == ORIENTATIONX.LEFT) {
          x = 2;
        }
        if (ox == ORIENTATIONX.CENTER) {
          x = -b / 2;
        }
        if (oy == ORIENTATIONY.BOTTOM) {
          y = -2;
        }
        if (oy == ORIENTATIONY.CENTER) {
          y = h / 2;
        }
        if (oy == ORIENTATIONY.TOP) {
          y = h + 2;
        }
        // Horizontal stretch factor so the text covers exactly width pixels: b=50 and width=100
        // give 2.0. Width 0 or less keeps the natural size. The alignment offsets and the
        // underline are scaled too.
        double fakt = 1.;
        if (width > 0) {
          fakt = width / (double) b;
        }
        g.scale(fakt, 1.);
        g.drawString(s, x, y);
        if (underline) {
          g.drawLine(x, y, x + b, y);
        }
        // The scale is undone before the rotation so the inverse steps match the forward order.
        g.scale(1. / fakt, 1.);
        g.rotate(-arg);
        g.translate(-px, -py);
      }
      g.setFont(font);
    }
  }

  /**
   * Draws var followed by a smaller index; unlike the single-string overloads, arg is given in
   * degrees and converted below.
   */
  public static void drawString(Graphics2D g, String var, String index, int px, int py, int height,
      ORIENTATIONX ox, ORIENTATIONY oy, double arg, boolean underline) {
    if (height > 3) {
      Font font = g.getFont();
      Font varFont = new Font(font.getFamily(), font.getStyle(), height);
      // The index font is three quarters of the name size.
      Font indexFont = new Font(font.getFamily(), font.getStyle(), height * 3 / 4);
      g.setFont(varFont);
      FontMetrics fm = g.getFontMetrics();
      int bv = fm.stringWidth(var);
      int hv = fm.getAscent();
      g.setFont(indexFont);
      fm = g.getFontMetrics();
      int bi = fm.stringWidth(index);
      int b = bv + bi;
      // The box height is taken as 7/6 of the name ascent so the lowered index fits. Only a
      // non-empty var is required, and alignment uses the combined width bv+bi.
      int h = hv * 7 / 6;
      arg = arg * Math.PI / 180d;
      if (bv > 0) {
        g.translate(px, py);
        g.rotate(arg);
        int x = 0, y = 0;
        if (ox == ORIENTATIONX.RIGHT) {
          x = -b - 2;
        }
        if (ox == ORIENTATIONX.LEFT) {
          x = 2;
        }
        if (ox == ORIENTATIONX.CENTER) {
          x = -b / 2;
        }
        if (oy == ORIENTATIONY.BOTTOM) {
          y = -2;
        }
        if (oy == ORIENTATIONY.CENTER) {
          y = h / 2;
        }
        if (oy == ORIENTATIONY.TOP) {
          y = h + 2;
        }
        g.setFont(varFont);
        // The name is raised by h/6 above the baseline y, while the index uses y itself right
        // after the name, so it sits lower like a subscript. For ascent 30, h=35 and the name
        // baseline is y-5.
        g.drawString(var, x, y - h / 6);
        if (underline) {
          // The underline lies on the index baseline and covers only the name's width.
          g.drawLine(x, y, x + bv, y);
        }
        g.setFont(indexFont);
        g.drawString(index, x + bv, y);
        g.rotate(-arg);
        g.translate(-px, -py);
      }
      g.setFont(font);
    }
  }

  /**
   * Stretched variant of the name-and-index drawing; here arg is in radians and is not converted.
   */
  public static void drawString(Graphics2D g, String var, String index, int px, int py, int height,
      int width, ORIENTATIONX ox, ORIENTATIONY oy, double arg) {
    if (height > 3) {
      Font font = g.getFont();
      Font varFont = new Font(font.getFamily(), font.getStyle(), height);
      Font indexFont = new Font(font.getFamily(), font.getStyle(), height * 3 / 4);
      g.setFont(varFont);
      FontMetrics fm = g.getFontMetrics();
      int bv = fm.stringWidth(var);
      int hv = fm.getAscent();
      g.setFont(indexFont);
      fm = g.getFontMetrics();
      int bi = fm.stringWidth(index);
      int b = bv + bi;
      // h is 5/4 of the ascent and the name is raised by h/4; the stretch factor uses the combined
      // width bv+bi.
      int h = hv * 5 / 4;
      if (bv > 0) {
        g.translate(px, py);
        g.rotate(arg);
        int x = 0, y = 0;
        if (ox == ORIENTATIONX.RIGHT) {
          x = -b - 2;
        }
        if (ox == ORIENTATIONX.LEFT) {
          x = 2;
        }
        if (ox == ORIENTATIONX.CENTER) {
          x = -b / 2;
        }
        if (oy == ORIENTATIONY.BOTTOM) {
          y = -2;
        }
        if (oy == ORIENTATIONY.CENTER) {
          y = h / 2;
        }
        if (oy == ORIENTATIONY.TOP) {
          y = h + 2;
        }
        double fakt = 1.;
        if (width > 0) {
          fakt = width / (double) b;
        }
        g.scale(fakt, 1.);
        g.setFont(varFont);
        g.drawString(var, x, y - h / 4);
        g.setFont(indexFont);
        g.drawString(index, x + bv, y);
        g.scale(1. / fakt, 1.);
        g.rotate(-arg);
        g.translate(-px, -py);
      }
      g.setFont(font);
    }
  }

  /**
   * Returns {width, ascent} at the given size. Heights below 4 are raised to 4, and the caller's
   * font is restored before returning.
   */
  public static int[] getStringDimensions(Graphics2D g, String s, int height) {
    if (height < 4) {
      height = 4;
    }
    // Zum speichern
    Font font = g.getFont();
    g.setFont(new Font(font.getFamily(), font.getStyle(), height));

    // Dimension
    FontMetrics fm = g.getFontMetrics();
    int b = fm.stringWidth(s);
    int h = fm.getAscent();

    // Zurücksetzen
    g.setFont(font);
    return new int[] { b, h };
  }

  public static int getStringWidth(Graphics2D g, String s, int height) {
    return getStringDimensions(g, s, height)[0];
  }

  /**
   * Measures with the current font as it is, with no size change.
   */
  public static int[] getStringDimensions(Graphics2D g, String s) {
    // Dimension
    FontMetrics fm = g.getFontMetrics();
    int b = fm.stringWidth(s);
    int h = fm.getAscent();
    return new int[] { b, h };
  }

  public static int getStringWidth(Graphics2D g, String s) {
    return getStringDimensions(g, s)[0];
  }

  public static int getStringHeight(Graphics2D g, String s, int height) {
    return getStringDimensions(g, s, height)[1];
  }

  /**
   * Anchor taken from the point; arg is in radians.
   */
  public static void drawString(Graphics2D g, String s, IVect p, int height, ORIENTATIONX ox,
      ORIENTATIONY oy, double arg) {
    drawString(g, s, p.x, p.y, height, ox, oy, arg);
  }

  /**
   * Stretched variant with no underline.
   */
  public static void drawString(Graphics2D g, String s, IVect p, int height, int width,
      ORIENTATIONX ox, ORIENTATIONY oy, double arg) {
    drawString(g, s, p.x, p.y, height, width, ox, oy, arg, false);
  }

  public static void paintTextRot(Graphics2D g, String text, int x, int y, int w) {
    paintTextRot(g, text, x, y, w, false);
  }

  public static void paintTextRot(Graphics2D g, String text, int x, int y, int w, boolean par) {
    // Snaps an angle in degrees down to a quarter turn from 0 to 3. Adding 90000 keeps the
    // dividend non-negative for angles down to -90000: w=-30 gives 89970/90=999, and 999%4=3
    // (270°); w=135 gives 1001%4=1 (90°).
    int rw = (w + 90000) / 90 % 4;
    double wink = 0.;
    switch (rw) {
      case 0: {
        wink = 0.;
        break;
      }
      case 1: {
        // With par set, quarter turns 1 and 3 are replaced by 0 and π, so the text stays
        // horizontal.
        if (par) {
          wink = 0.;
          break;
        }
        wink = Math.PI / 2;
        break;
      }
      case 2: {
        wink = Math.PI;
        break;
      }
      case 3: {
        if (par) {
          wink = Math.PI;
          break;
        }
        wink = 3 * Math.PI / 2;
        break;
      }
    }

    FontMetrics fm = g.getFontMetrics();
    int b = fm.stringWidth(text);
    int h = fm.getHeight();
    g.translate(x, y);
    g.rotate(wink);
    // Uses the current font. The text is centred on the anchor, with its baseline h/4+2 below it,
    // where h is the full line height.
    g.drawString(text, -b / 2, h / 4 + 2);
    g.rotate(-wink);
    g.translate(-x, -y);
  }

  public static void paintTextRotInd(Graphics2D g, String text, String index, int x, int y, int w,
      boolean underlined) {
    Font font = g.getFont();
    // Same quarter-turn snapping as paintTextRot, without the par option.
    int rw = (w + 90000) / 90 % 4;
    double wink = 0.;
    switch (rw) {
      case 0: {
        wink = 0.;
        break;
      }
      case 1: {
        wink = Math.PI / 2;
        break;
      }
      case 2: {
        wink = Math.PI;
        break;
      }
      case 3: {
        wink = 3 * Math.PI / 2;
        break;
      }
    }
    FontMetrics fm = g.getFontMetrics();
    int b = fm.stringWidth(text);
    int h = fm.getHeight();
    // The index font is two thirds of the current size. The main text width was measured above
    // with the caller's font, and the index width with this one.
    g.setFont(new Font(font.getFamily(), font.getStyle(), 2 * font.getSize() / 3));
    Font fontIndex = g.getFont();
    fm = g.getFontMetrics();
    int bi = fm.stringWidth(index);
    g.translate(x, y);
    g.rotate(wink);
    g.setFont(font);
    // The name and index are centred together over their combined width.
    g.drawString(text, -(b + bi) / 2, h / 4);
    if (underlined) {
      // The underline is 4 px below the baseline, trimmed by 1 px at each end, and covers only the
      // main text.
      g.drawLine(-(b + bi) / 2 + 1, h / 4 + 4, -(b + bi) / 2 + b - 1, h / 4 + 4);
    }
    g.setFont(fontIndex);
    // The index baseline is lowered by a quarter of the main font size; at size 12 the index is
    // drawn at size 8 and 3 px lower.
    g.drawString(index, -(b + bi) / 2 + b, h / 4 + font.getSize() / 4);
    g.rotate(-wink);
    g.translate(-x, -y);
    g.setFont(font);
  }

  /**
   * w is in degrees and used unsnapped. The text is centred on the anchor with its baseline 3/8 of
   * the line height below it.
   */
  public static void paintText(Graphics2D g, String text, int x, int y, int w) {
    FontMetrics fm = g.getFontMetrics();
    int b = fm.stringWidth(text);
    int h = fm.getHeight();
    g.translate(x, y);
    g.rotate(w * Math.PI / 180d);
    g.drawString(text, -b / 2, 3 * h / 8);
    g.rotate(-w * Math.PI / 180d);
    g.translate(-x, -y);
  }

  /**
   * Builds the colour by converting the RGB components to HSB and back, so the result matches up
   * to float rounding.
   */
  public static Color RGBColor(int r, int g, int b) {
    float[] hsb = Color.RGBtoHSB(r, g, b, null);
    return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
  }

  public static Color parseColor(String color, Color stdColor) {
    // Englische und deutsche Farbnamen
    switch (color.toLowerCase()) {
      case "red":
      case "rot":
        return Color.red;
      case "blue":
      case "blau":
        return Color.blue;
      case "green":
      case "grün":
        return Color.green;
      case "yellow":
      case "gelb":
        return Color.yellow;
      case "magenta":
      case "violett":
        return Color.magenta;
      case "pink":
      case "rosa":
        return Color.pink;
      case "orange":
        return Color.orange;
      case "cyan":
        return Color.cyan;
      case "black":
      case "schwarz":
        return Color.black;
      case "white":
      case "weiss":
      case "weiß":
        return Color.white;
      case "gray":
      case "grau":
        return Color.gray;
      case "lightgray":
      case "hellgrau":
        return Color.lightGray;
      case "darkgray":
      case "dunkelgrau":
        return Color.darkGray;
      case "greenyellow":
      case "grüngelb":
        return RGBColor(190, 190, 0);
      case "darkgreen":
      case "dunkelgrün":
        return RGBColor(0, 100, 0);
      case "braun":
      case "brown":
        return RGBColor(150, 100, 0);
    }
    
    // Über Hex-RGB
    try {
      // Color.decode reads integer strings such as "#FF0000" or "0xFF0000". Any failure falls back
      // to stdColor, or to black when stdColor is null.
      Color col = Color.decode(color);
      return col;
    } catch (Exception e) {
      // Zuletzt StandardFarbe zurück
      if (stdColor == null) {
        return Color.black;
      } else {
        return stdColor;
      }
    }
  }
}
