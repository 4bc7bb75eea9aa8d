/*
 * Draws and hit-tests one on-screen button on a MIDP Graphics: a plain or two-line labelled face,
 * a split face with two pressable halves, or a face carrying one of several line-drawn icons,
 * optionally ringed by up to four triangular arrows. Geometry is kept as a center point plus width
 * and height, and the draw and hit-test methods derive their boxes from those values and the arrow
 * sizes. paint picks a face color from the pressed, focused, dimmed and enabled flags, fills the
 * shape, draws labels through the shared Painter, then draws the icon in whatever color the fill
 * left on the Graphics. handleTouch, touchAt and selectOnTouch record the touched area in
 * pendingAction and the arrow under the touch in hitResult; paint reads both to sink a face or
 * highlight an arrow, and releaseTouch clears them. Colors, drawing mode, renderer and the flicker
 * counter are static, so all buttons share them.
 */
import javax.microedition.lcdui.Graphics;

public final class GameButton
{
  /**
   * Face and state colors are static RGB triples shared by all buttons; drawFace picks
   * lightFaceColor for an enabled, unpressed, unfocused, undimmed face.
   */
  private static int[] lightFaceColor = Palette.GRAY;

  private static int[] pressedColor = Palette.TEAL_BLUE;

  private static int[] arrowColor = Palette.DARK_RED;

  /**
   * Chosen only for a PLAIN button that is pressed, enabled and focused; any other type in that
   * state gets disabledColor instead.
   */
  private static int[] activeColor = Palette.CRIMSON;

  /**
   * highlightColor fills the arrow whose code equals hitResult; borderColor fills the other
   * arrows.
   */
  private static int[] highlightColor = Palette.LIGHT_CYAN;

  private static int[] borderColor = Palette.FOCUS_TEAL;

  private static int[] textColor = Palette.WHITE;

  private static int[] disabledColor = Palette.NEAR_BLACK;

  /**
   * Reassigned by drawFace for each face drawn, so it holds the color of the last face painted;
   * drawLayers reads it.
   */
  private int[] currentColor = lightFaceColor;

  /**
   * centerX and centerY are the button's middle, not its corner: shapes are filled from centerX -
   * width/2, centerY - height/2.
   */
  private int centerX = 0;

  private int centerY = 0;

  private int width = 0;

  private int height = 0;

  private boolean pressed = false;

  /**
   * True while a held touch lies on the face, or on the split half named by pendingAction; paint
   * then draws that face sunken. Arrow hits and releaseTouch clear it.
   */
  private boolean touched = false;

  private boolean focused = false;

  private boolean dimmed = false;

  private boolean enabled = true;

  /**
   * Area code of the last down touch on the body: 11 or 22 for a split half, 33 for the whole
   * face, 0 for none.
   */
  private int pendingAction = 0;

  private int type = ButtonType.PLAIN.intValue();

  /**
   * 0 rounded rectangle, 1 plain rectangle, 2 ellipse; setShape rejects any other value.
   */
  private int shape = 0;

  /**
   * Width in pixels (0 to 4) of the textColor rim around the shaded fill.
   */
  private int borderWidth = 2;

  /**
   * For SPLIT buttons, true draws the left half pressed and the right half raised; false swaps
   * them.
   */
  private boolean mirrored = true;

  private int arrowFlags = 0;

  /**
   * arrowLength is how far each arrow tip reaches beyond its base, arrowWidth is the base length,
   * and offset is the gap between the button edge and the base.
   */
  private int arrowLength = 10;

  private int arrowWidth = 15;

  private int offset = 0;

  /**
   * Arrow code (1, 3, 5 or 25) under the last touch, or 0; the matching arrow is drawn in
   * highlightColor.
   */
  private int hitResult = 0;

  /**
   * When true, handleTouch tests the button body before the arrows; when false it tests only the
   * arrows.
   */
  private boolean useSelectorFirst = false;

  /**
   * True makes drawLayers paint one inset shape per pixel of height for a graded face; false
   * paints only a rim and one inset fill.
   */
  private static boolean simpleDrawing = true;

  /**
   * Shared label drawer; while it is null no label is drawn on any button.
   */
  private static Painter renderer = null;

  /**
   * PLAIN reads the first slot, TWO_LINES the first two, SPLIT all three (top band, left half,
   * right half).
   */
  private Object[] labels = new Object[3];

  /**
   * Counts drawFlickerIcon calls across all buttons; its value mod 3 decides which chevron is
   * drawn brighter.
   */
  private static int spinCounter = 0;

  /**
   * Builds a PLAIN rounded-rectangle button centered at (0, 0), 10 by 10, with a 2-pixel rim,
   * through the constructor chain below.
   */
  public GameButton()
  {
    this(0, 0, 10, 10);
  }

  private GameButton(int x, int y, int w, int h)
  {
    this(ButtonType.PLAIN.intValue(), x, y, w, h);
  }

  private GameButton(int buttonType, int x, int y, int w, int h)
  {
    this(buttonType, x, y, w, h, 0);
  }

  private GameButton(int buttonType, int x, int y, int w, int h, int buttonShape)
  {
    this(buttonType, x, y, w, h, buttonShape, 2);
  }

  private GameButton(int buttonType, int x, int y, int w, int h, int buttonShape, int border)
  {
    // Type is set before bounds; each setter ignores an out-of-range value and keeps the field's
    // initial default.
    this.configure(x, y, w, h, buttonType);
    this.setShape(buttonShape);
    this.setBorderWidth(border);
  }

  public final int getArrowFlags()
  {
    return this.arrowFlags;
  }

  /**
   * Returns a fresh array on each call, so writing into it leaves the button unchanged.
   */
  public final int[] getCenter()
  {
    return new int[] { this.centerX, this.centerY };
  }

  public final void setArrowLength(int value)
  {
    // A negative length is ignored and the previous one kept; arrowWidth and offset follow the
    // same rule.
    this.arrowLength = (value >= 0 ? value : this.arrowLength);
  }

  public final void setArrowWidth(int value)
  {
    this.arrowWidth = (value >= 0 ? value : this.arrowWidth);
  }

  // Arrow codes: 1 top, 3 bottom, 5 left, 25 right; combinations are their sums
  public final void setArrowFlags(int flags)
  {
    // Only 0 and the fifteen sums of the listed codes are accepted, and each sum is unique, e.g.
    // 31 = 5 + 25 + 1 means left, right and top, 34 means all four. Any other value leaves the
    // flags unchanged.
    this.arrowFlags = ((flags == 0) || (flags == 25) || (flags == 5) || (flags == 1) || (flags == 3) || (flags == 30) || (flags == 4) || (flags == 26) || (flags == 6) || (flags == 28) || (flags == 8) || (flags == 31) || (flags == 29) || (flags == 33) || (flags == 9) || (flags == 34) ? flags : this.arrowFlags);
  }

  public final void setOffset(int value)
  {
    this.offset = (value >= 0 ? value : this.offset);
  }

  public final void setPressed(boolean value)
  {
    this.pressed = value;
  }

  public final void setFocused(boolean value)
  {
    this.focused = value;
  }

  public final void setDimmed(boolean value)
  {
    this.dimmed = value;
  }

  public final void setEnabled(boolean value)
  {
    this.enabled = value;
  }

  public final void setType(int buttonType)
  {
    // Accepted only inside the inclusive integer range PLAIN to LAST; anything else keeps the
    // current type.
    this.type = ((buttonType >= ButtonType.PLAIN.intValue()) && (buttonType <= ButtonType.LAST.intValue()) ? buttonType : this.type);
  }

  private void setBorderWidth(int value)
  {
    this.borderWidth = ((value >= 0) && (value <= 4) ? value : this.borderWidth);
  }

  private void setShape(int value)
  {
    this.shape = ((value >= 0) && (value <= 2) ? value : this.shape);
  }

  public final void setMirrored(boolean value)
  {
    this.mirrored = value;
  }

  public final void setUseSelectorFirst(boolean value)
  {
    this.useSelectorFirst = value;
  }

  private void configure(int x, int y, int w, int h, int buttonType)
  {
    this.setType(buttonType);
    this.setBounds(x, y, w, h);
  }

  public final void setBounds(int x, int y, int w, int h)
  {
    // Each argument below zero keeps its old value, so setBounds(-1, -1, 80, 40) resizes the
    // button without moving it.
    this.centerX = (x > -1 ? x : this.centerX);
    this.centerY = (y > -1 ? y : this.centerY);
    this.width = (w > -1 ? w : this.width);
    this.height = (h > -1 ? h : this.height);
  }

  public final void setLabels(Object first, Object second, Object third)
  {
    // All three slots are overwritten, so setLabelPair and setLabel reset the unused slots to null
    // and clear older labels.
    this.labels[0] = first;
    this.labels[1] = second;
    this.labels[2] = third;
  }

  public final void setLabelPair(Object first, Object second)
  {
    this.setLabels(first, second, null);
  }

  public final void setLabel(Object label)
  {
    this.setLabels(label, null, null);
  }

  public static void setSimpleDrawing(boolean value)
  {
    simpleDrawing = value;
  }

  public static void setRenderer(Painter painter)
  {
    renderer = painter;
  }

  public final void paint(Graphics g)
  {
    // A null Graphics paints nothing.
    if (g == null) return;

    if (this.type == ButtonType.PLAIN.intValue())
    {
      this.drawFace(g, this.centerX, this.centerY, this.width, this.height, this.pressed, this.focused, this.touched, this.enabled);
      this.drawLabel(g, this.labels != null ? (this.labels.length > 0 ? this.labels[0] : null) : null, this.centerX, this.centerY);
    }
    else if (this.type == ButtonType.TWO_LINES.intValue())
    {
      this.drawFace(g, this.centerX, this.centerY, this.width, this.height, this.pressed, this.focused, this.touched, this.enabled);
      // With no first label the second is centered alone; otherwise the two sit height/6 above and
      // below center, e.g. 10 pixels each way on a 60-pixel-high button.
      if ((this.labels == null) || (this.labels.length == 0) || (this.labels[0] == null))
      {
        this.drawLabel(g, this.labels != null ? (this.labels.length > 1 ? this.labels[1] : null) : null, this.centerX, this.centerY);
      }
      else
      {
        this.drawLabel(g, this.labels != null ? (this.labels.length > 0 ? this.labels[0] : null) : null, this.centerX, this.centerY - this.height / 6);
        this.drawLabel(g, this.labels != null ? (this.labels.length > 1 ? this.labels[1] : null) : null, this.centerX, this.centerY + this.height / 6);
      }
    }
    else if (this.type == ButtonType.SPLIT.intValue())
    {
      // The outer face is never focused or sunken; the halves, each width/3 by height/2, centered
      // width/4 either side and height/6 below center, carry the state. The left half looks
      // pressed when mirrored is true, the right when false, and a half sinks only while touched
      // and pendingAction names it.
      this.drawFace(g, this.centerX, this.centerY, this.width, this.height, this.pressed, false, false, this.enabled);
      this.drawFace(g, this.centerX - this.width / 4, this.centerY + this.height / 6, this.width / 3, this.height / 2, this.mirrored, this.focused, (this.pendingAction == 11) && (this.touched), this.enabled);
      this.drawFace(g, this.centerX + this.width / 4, this.centerY + this.height / 6, this.width / 3, this.height / 2, !this.mirrored, this.focused, (this.pendingAction == 22) && (this.touched), this.enabled);
      // First label goes in the band above the halves, the second and third onto the left and
      // right halves.
      this.drawLabel(g, this.labels != null ? (this.labels.length > 0 ? this.labels[0] : null) : null, this.centerX, this.centerY - this.height / 4 - 1);
      this.drawLabel(g, this.labels != null ? (this.labels.length > 1 ? this.labels[1] : null) : null, this.centerX - this.width / 4, this.centerY + this.height / 6);
      this.drawLabel(g, this.labels != null ? (this.labels.length > 2 ? this.labels[2] : null) : null, this.centerX + this.width / 4, this.centerY + this.height / 6);
    }
    else
    {
      // Any other type draws an unfocused face, then one icon in the color drawLayers left on g;
      // DOWN and LAST share the down triangle, and a type with no branch gets a bare face.
      this.drawFace(g, this.centerX, this.centerY, this.width, this.height, this.pressed, false, this.touched, this.enabled);
      if ((this.type == ButtonType.DOWN.intValue()) || (this.type == ButtonType.LAST.intValue()))
        this.drawDownArrow(g);
      else if (this.type == ButtonType.UP.intValue())
        this.drawUpArrow(g);
      else if (this.type == ButtonType.RIGHT.intValue())
        this.drawRightArrow(g);
      else if (this.type == ButtonType.LEFT.intValue())
        this.drawLeftArrow(g);
      else if (this.type == ButtonType.CHECK.intValue())
        this.drawCheck(g);
      else if (this.type == ButtonType.LEFT_ICON.intValue())
        this.drawLeftIcon(g);
      else if (this.type == ButtonType.RIGHT_ICON.intValue())
        this.drawRightIcon(g);
      else if (this.type == ButtonType.CROSS.intValue())
        this.drawCrossIcon(g);
      else if (this.type == ButtonType.SLASH.intValue())
        this.drawSlashIcon(g);
      else if (this.type == ButtonType.FLICKER.intValue()) this.drawFlickerIcon(g);
    }

    // Arrows are drawn last so they sit over the face.
    if (this.arrowFlags != 0) this.drawArrows(g);
  }

  private void drawCheck(Graphics g)
  {
    // Check mark: a short stroke from width/4 left of center down to height/4 below, then a long
    // stroke up to width/4 right and height/4 above, each drawn three times one pixel apart for
    // thickness.
    g.drawLine(this.centerX - this.width / 4, this.centerY, this.centerX, this.centerY + this.height / 4);
    g.drawLine(this.centerX - this.width / 4 + 1, this.centerY, this.centerX, this.centerY + this.height / 4 - 1);
    g.drawLine(this.centerX - this.width / 4 + 2, this.centerY, this.centerX, this.centerY + this.height / 4 - 2);
    g.drawLine(this.centerX, this.centerY + this.height / 4, this.centerX + this.width / 4, this.centerY - this.height / 4);
    g.drawLine(this.centerX, this.centerY + this.height / 4 - 1, this.centerX + this.width / 4 - 1, this.centerY - this.height / 4);
    g.drawLine(this.centerX, this.centerY + this.height / 4 - 2, this.centerX + this.width / 4 - 2, this.centerY - this.height / 4);
  }

  private void drawLeftIcon(Graphics g)
  {
    // Left-pointing arrow sized from height: a three-pixel bar spanning height/4 either side of
    // center, then two doubled head strokes meeting at its left end.
    g.drawLine(this.centerX - this.height / 4, this.centerY - 1, this.centerX + this.height / 4, this.centerY - 1);
    g.drawLine(this.centerX - this.height / 4, this.centerY, this.centerX + this.height / 4, this.centerY);
    g.drawLine(this.centerX - this.height / 4, this.centerY + 1, this.centerX + this.height / 4, this.centerY + 1);
    g.drawLine(this.centerX - this.height / 4, this.centerY, this.centerX, this.centerY - this.height / 4);
    g.drawLine(this.centerX - this.height / 4 - 1, this.centerY, this.centerX - 1, this.centerY - this.height / 4);
    g.drawLine(this.centerX - this.height / 4, this.centerY, this.centerX, this.centerY + this.height / 4);
    g.drawLine(this.centerX - this.height / 4 - 1, this.centerY, this.centerX - 1, this.centerY + this.height / 4);
  }

  private void drawRightIcon(Graphics g)
  {
    // Same bar as drawLeftIcon, with the head strokes meeting at the right end instead.
    g.drawLine(this.centerX - this.height / 4, this.centerY - 1, this.centerX + this.height / 4, this.centerY - 1);
    g.drawLine(this.centerX - this.height / 4, this.centerY, this.centerX + this.height / 4, this.centerY);
    g.drawLine(this.centerX - this.height / 4, this.centerY + 1, this.centerX + this.height / 4, this.centerY + 1);
    g.drawLine(this.centerX + this.height / 4, this.centerY, this.centerX, this.centerY - this.height / 4);
    g.drawLine(this.centerX + this.height / 4 + 1, this.centerY, this.centerX + 1, this.centerY - this.height / 4);
    g.drawLine(this.centerX + this.height / 4, this.centerY, this.centerX, this.centerY + this.height / 4);
    g.drawLine(this.centerX + this.height / 4 + 1, this.centerY, this.centerX + 1, this.centerY + this.height / 4);
  }

  private void drawCrossIcon(Graphics g)
  {
    // Two right-pointing chevrons, the first with its point height/4 right of center and the
    // second pointing at the center, each line doubled one pixel to the right.
    g.drawLine(this.centerX + this.height / 4, this.centerY, this.centerX, this.centerY - this.height / 4);
    g.drawLine(this.centerX + this.height / 4 + 1, this.centerY, this.centerX + 1, this.centerY - this.height / 4);
    g.drawLine(this.centerX + this.height / 4, this.centerY, this.centerX, this.centerY + this.height / 4);
    g.drawLine(this.centerX + this.height / 4 + 1, this.centerY, this.centerX + 1, this.centerY + this.height / 4);
    g.drawLine(this.centerX, this.centerY, this.centerX - this.height / 4, this.centerY - this.height / 4);
    g.drawLine(this.centerX + 1, this.centerY, this.centerX - this.height / 4 + 1, this.centerY - this.height / 4);
    g.drawLine(this.centerX, this.centerY, this.centerX - this.height / 4, this.centerY + this.height / 4);
    g.drawLine(this.centerX + 1, this.centerY, this.centerX - this.height / 4 + 1, this.centerY + this.height / 4);
  }

  private void drawSlashIcon(Graphics g)
  {
    // An X of two diagonals across a square of side height/2, each diagonal drawn three times one
    // pixel apart vertically.
    g.drawLine(this.centerX - this.height / 4, this.centerY - this.height / 4 - 1, this.centerX + this.height / 4, this.centerY + this.height / 4 - 1);
    g.drawLine(this.centerX - this.height / 4, this.centerY - this.height / 4, this.centerX + this.height / 4, this.centerY + this.height / 4);
    g.drawLine(this.centerX - this.height / 4, this.centerY - this.height / 4 + 1, this.centerX + this.height / 4, this.centerY + this.height / 4 + 1);
    g.drawLine(this.centerX + this.height / 4, this.centerY - this.height / 4 - 1, this.centerX - this.height / 4, this.centerY + this.height / 4 - 1);
    g.drawLine(this.centerX + this.height / 4, this.centerY - this.height / 4, this.centerX - this.height / 4, this.centerY + this.height / 4);
    g.drawLine(this.centerX + this.height / 4, this.centerY - this.height / 4 + 1, this.centerX - this.height / 4, this.centerY + this.height / 4 + 1);
  }

  private void drawFlickerIcon(Graphics g)
  {
    // On every third call the lower chevron gets the current packed color plus 5592405 and the
    // upper gets the original color; on other calls the lower keeps the original and the upper
    // gets the original plus 5592405, so the bright part moves between frames.
    spinCounter += 1;

    g.setColor(spinCounter % 3 == 0 ? g.getColor() + 5592405 : g.getColor());

    // Lower downward chevron: point height/4 below center, arms reaching height/4 to each side at
    // center height, doubled one pixel down.
    g.drawLine(this.centerX, this.centerY + this.height / 4, this.centerX - this.height / 4, this.centerY);
    g.drawLine(this.centerX, this.centerY + this.height / 4 + 1, this.centerX - this.height / 4, this.centerY + 1);
    g.drawLine(this.centerX, this.centerY + this.height / 4, this.centerX + this.height / 4, this.centerY);
    g.drawLine(this.centerX, this.centerY + this.height / 4 + 1, this.centerX + this.height / 4, this.centerY + 1);

    g.setColor(spinCounter % 3 == 0 ? g.getColor() - 5592405 : g.getColor() + 5592405);

    // Upper downward chevron: point at the center, arms reaching height/4 up and to each side.
    g.drawLine(this.centerX, this.centerY, this.centerX - this.height / 4, this.centerY - this.height / 4);
    g.drawLine(this.centerX, this.centerY + 1, this.centerX - this.height / 4, this.centerY - this.height / 4 + 1);
    g.drawLine(this.centerX, this.centerY, this.centerX + this.height / 4, this.centerY - this.height / 4);
    g.drawLine(this.centerX, this.centerY + 1, this.centerX + this.height / 4, this.centerY - this.height / 4 + 1);
  }

  private void drawDownArrow(Graphics g)
  {
    // Sized from height alone: base half-width height/5, half-height height/7, so a 35-pixel-high
    // button gets a base 14 wide and a triangle 10 tall. Filled in g's current color, like the
    // other icons.
    g.fillTriangle(this.centerX - this.height / 5, this.centerY - this.height / 7, this.centerX + this.height / 5, this.centerY - this.height / 7, this.centerX, this.centerY + this.height / 7);
  }

  private void drawUpArrow(Graphics g)
  {
    g.fillTriangle(this.centerX + this.height / 5, this.centerY + this.height / 7, this.centerX - this.height / 5, this.centerY + this.height / 7, this.centerX, this.centerY - this.height / 7);
  }

  private void drawLeftArrow(Graphics g)
  {
    // Base is a vertical edge height/7 left of center spanning height/5 up and down, with the tip
    // height/7 to the right of center.
    g.fillTriangle(this.centerX - this.height / 7, this.centerY + this.height / 5, this.centerX - this.height / 7, this.centerY - this.height / 5, this.centerX + this.height / 7, this.centerY);
  }

  private void drawRightArrow(Graphics g)
  {
    // Base height/7 right of center, tip height/7 to the left of center.
    g.fillTriangle(this.centerX + this.height / 7, this.centerY + this.height / 5, this.centerX + this.height / 7, this.centerY - this.height / 5, this.centerX - this.height / 7, this.centerY);
  }

  private void drawLabel(Graphics g, Object label, int x, int y)
  {
    // The renderer receives this button's full width and height even when the label sits on a
    // split half.
    if ((renderer == null) || (label == null)) return;
    renderer.drawItem(g, label, x, y, this.width, this.height);
  }

  private void drawFace(Graphics g, int x, int y, int w, int h, boolean down, boolean hasFocus, boolean sunken, boolean active)
  {
    // Pressed side: enabled and focused gives activeColor for PLAIN and disabledColor for other
    // types, enabled and unfocused gives ALMOST_BLACK if dimmed else pressedColor, disabled gives
    // DARK_GRAY. Unpressed side matches with arrowColor and lightFaceColor, and BLACK when
    // disabled. E.g. an enabled, unfocused, undimmed PLAIN button shows GRAY up and TEAL_BLUE
    // down.
    this.currentColor = (down ? active ? hasFocus ? this.type != ButtonType.PLAIN.intValue() ? disabledColor : activeColor : this.dimmed ? Palette.ALMOST_BLACK :
      pressedColor :
      Palette.DARK_GRAY :
      active ? hasFocus ? this.type != ButtonType.PLAIN.intValue() ? disabledColor : arrowColor : this.dimmed ? Palette.ALMOST_BLACK :
      lightFaceColor :
      Palette.BLACK);

    this.drawLayers(g, sunken, x, y, w, h);
  }

  private void drawLayers(Graphics g, boolean sunken, int x, int y, int w, int h)
  {
    // Brightness step added three times to each channel; a sunken face starts at height and falls
    // per layer, a raised one starts at 0 and rises, so raised faces lighten toward the middle and
    // sunken ones darken.
    int shade = sunken ? this.height : 0;
    if (!simpleDrawing)
    {
      try
      {
        // setColor(r, g, b) throws IllegalArgumentException for a channel outside 0 to 255; the
        // catches here fall back to the unshaded face color.
        g.setColor(textColor[0], textColor[1], textColor[2]);
      }
      catch (Exception ex)
      {
        g.setColor(this.currentColor[0], this.currentColor[1], this.currentColor[2]);
      }

      // Outer shape in textColor, then the same shape inset by borderWidth on each side in the
      // face color lightened by shade * 3, each channel capped at 255.
      switch (this.shape)
      {
      case 1:
        g.fillRect(x - w / 2, y - h / 2, w, h);
        break;
      case 2:
        g.fillArc(x - w / 2, y - h / 2, w, h, 0, 360);
        break;
      default:
        g.fillRoundRect(x - w / 2, y - h / 2, w, h, 20, 20);
      }

      try
      {
        g.setColor(shade * 3 + this.currentColor[0] > 255 ? 255 : shade * 3 + this.currentColor[0], shade * 3 + this.currentColor[1] > 255 ? 255 : shade * 3 + this.currentColor[1], shade * 3 + this.currentColor[2] > 255 ? 255 : shade * 3 + this.currentColor[2]);
      }
      catch (Exception ex)
      {
        g.setColor(this.currentColor[0], this.currentColor[1], this.currentColor[2]);
      }

      int inset = this.borderWidth;
      switch (this.shape)
      {
      case 1:
        g.fillRect(x - w / 2 + inset, y - h / 2 + inset, w - inset * 2, h - inset * 2);
        break;
      case 2:
        g.fillArc(x - w / 2 + inset, y - h / 2 + inset, w - inset * 2, h - inset * 2, 0, 360);
        break;
      default:
        g.fillRoundRect(x - w / 2 + inset, y - h / 2 + inset, w - inset * 2, h - inset * 2, 20, 20);
      }

      // This last color stays set on g and is the one paint's icon drawing uses next.
      int innerShade = sunken ? 0 : this.height;
      try
      {
        g.setColor(innerShade * 3 + this.currentColor[0] > 255 ? 255 : innerShade * 3 + this.currentColor[0], innerShade * 3 + this.currentColor[1] > 255 ? 255 : innerShade * 3 + this.currentColor[1], innerShade * 3 + this.currentColor[2] > 255 ? 255 : innerShade * 3 + this.currentColor[2]);
      }
      catch (Exception ex)
      {
        g.setColor(this.currentColor[0], this.currentColor[1], this.currentColor[2]);
      }

      return;
    }
    // One pass per pixel of this.height: layer n fills the shape inset by n on every side, so each
    // smaller shape covers the middle of the one before and leaves a ring; the first borderWidth
    // layers use textColor. Raised GRAY face 10 high with rim 2: layers 2 to 9 use shade 2 to 9,
    // channels 81 up to 102; sunken, shade 8 down to 1, channels 99 down to 78.
    for (int layer = 0; layer < this.height; layer++)
    {
      try
      {
        if (layer < this.borderWidth)
          g.setColor(textColor[0], textColor[1], textColor[2]);
        else
          g.setColor(shade * 3 + this.currentColor[0] > 255 ? 255 : shade * 3 + this.currentColor[0], shade * 3 + this.currentColor[1] > 255 ? 255 : shade * 3 + this.currentColor[1], shade * 3 + this.currentColor[2] > 255 ? 255 : shade * 3 + this.currentColor[2]);
      }
      catch (Exception ex)
      {
        g.setColor(this.currentColor[0], this.currentColor[1], this.currentColor[2]);
      }

      // The step changes after the color is chosen, so layer n uses shade n when raised and height
      // - n when sunken.
      if (sunken)
        shade--;
      else
        shade++;
      switch (this.shape)
      {
      case 1:
        g.fillRect(x - w / 2 + layer, y - h / 2 + layer, w - layer * 2, h - layer * 2);
        break;
      case 2:
        g.fillArc(x - w / 2 + layer, y - h / 2 + layer, w - layer * 2, h - layer * 2, 0, 360);
        break;
      default:
        g.fillRoundRect(x - w / 2 + layer, y - h / 2 + layer, w - layer * 2, h - layer * 2, 20, 20);
      }
    }
  }

  private void drawArrows(Graphics g)
  {
    // Each flag sum draws exactly its component arrows; 0 and unlisted values draw none.
    switch (this.arrowFlags)
    {
    case 5:
      this.drawLeftTip(g);
      break;
    case 34:
      this.drawLeftTip(g);
      this.drawRightTip(g);
      this.drawTopTip(g);
      this.drawBottomTip(g);
      break;
    case 1:
      this.drawTopTip(g);
      break;
    case 25:
      this.drawRightTip(g);
      break;
    case 30:
      this.drawLeftTip(g);
      this.drawRightTip(g);
      break;
    case 4:
      this.drawTopTip(g);
      this.drawBottomTip(g);
      break;
    case 26:
      this.drawRightTip(g);
      this.drawTopTip(g);
      break;
    case 6:
      this.drawLeftTip(g);
      this.drawTopTip(g);
      break;
    case 28:
      this.drawRightTip(g);
      this.drawBottomTip(g);
      break;
    case 8:
      this.drawLeftTip(g);
      this.drawBottomTip(g);
      break;
    case 31:
      this.drawLeftTip(g);
      this.drawRightTip(g);
      this.drawTopTip(g);
      break;
    case 29:
      this.drawRightTip(g);
      this.drawTopTip(g);
      this.drawBottomTip(g);
      break;
    case 33:
      this.drawLeftTip(g);
      this.drawRightTip(g);
      this.drawBottomTip(g);
      break;
    case 9:
      this.drawLeftTip(g);
      this.drawTopTip(g);
      this.drawBottomTip(g);
      break;
    case 3:
      this.drawBottomTip(g);
      break;
    }
  }

  private void drawLeftTip(Graphics g)
  {
    // Drawn in highlightColor while the last touch hit this arrow, else in borderColor; the other
    // three tips follow the same rule with their own codes.
    if (this.hitResult == 5)
      g.setColor(highlightColor[0], highlightColor[1], highlightColor[2]);
    else {
      g.setColor(borderColor[0], borderColor[1], borderColor[2]);
    }
    // Base is a vertical edge arrowWidth long, offset pixels left of the face, with the tip
    // arrowLength farther left at center height.
    g.fillTriangle(this.centerX - this.width / 2 - this.offset, this.centerY - this.arrowWidth / 2, this.centerX - this.width / 2 - this.offset, this.centerY + this.arrowWidth / 2, this.centerX - this.width / 2 - this.arrowLength - this.offset, this.centerY);
  }

  private void drawRightTip(Graphics g)
  {
    if (this.hitResult == 25)
      g.setColor(highlightColor[0], highlightColor[1], highlightColor[2]);
    else {
      g.setColor(borderColor[0], borderColor[1], borderColor[2]);
    }
    g.fillTriangle(this.centerX + this.width / 2 + this.offset, this.centerY - this.arrowWidth / 2, this.centerX + this.width / 2 + this.offset, this.centerY + this.arrowWidth / 2, this.centerX + this.width / 2 + this.arrowLength + this.offset, this.centerY);
  }

  private void drawTopTip(Graphics g)
  {
    if (this.hitResult == 1)
      g.setColor(highlightColor[0], highlightColor[1], highlightColor[2]);
    else {
      g.setColor(borderColor[0], borderColor[1], borderColor[2]);
    }
    g.fillTriangle(this.centerX - this.arrowWidth / 2, this.centerY - this.height / 2 - this.offset, this.centerX + this.arrowWidth / 2, this.centerY - this.height / 2 - this.offset, this.centerX, this.centerY - this.height / 2 - this.arrowLength - this.offset);
  }

  private void drawBottomTip(Graphics g)
  {
    if (this.hitResult == 3)
      g.setColor(highlightColor[0], highlightColor[1], highlightColor[2]);
    else {
      g.setColor(borderColor[0], borderColor[1], borderColor[2]);
    }
    g.fillTriangle(this.centerX - this.arrowWidth / 2, this.centerY + this.height / 2 + this.offset, this.centerX + this.arrowWidth / 2, this.centerY + this.height / 2 + this.offset, this.centerX, this.centerY + this.height / 2 + this.arrowLength + this.offset);
  }

  public final int hitTestArrow(int x, int y)
  {
    // Each test is a strict open box around one arrow and needs that arrow in arrowFlags; order is
    // left, right, top, bottom and the first match wins. Center (100, 100), width 40, arrowLength
    // 10, offset 0, arrowWidth 15 gives the left box x in (70, 80), y in (93, 107), so (75, 100)
    // returns 5 when flags are 5, 30 or 34.
    if ((x > this.centerX - this.width / 2 - this.arrowLength - this.offset) && (x < this.centerX - this.width / 2 - this.offset) && (y > this.centerY - this.arrowWidth / 2) && (y < this.centerY + this.arrowWidth / 2) && ((this.arrowFlags == 5) || (this.arrowFlags == 30) || (this.arrowFlags == 34) || (this.arrowFlags == 9) || (this.arrowFlags == 31) || (this.arrowFlags == 33) || (this.arrowFlags == 6) || (this.arrowFlags == 8))) return 5;
    if ((x > this.centerX + this.width / 2 + this.offset) && (x < this.centerX + this.width / 2 + this.arrowLength + this.offset) && (y > this.centerY - this.arrowWidth / 2) && (y < this.centerY + this.arrowWidth / 2) && ((this.arrowFlags == 25) || (this.arrowFlags == 30) || (this.arrowFlags == 34) || (this.arrowFlags == 29) || (this.arrowFlags == 31) || (this.arrowFlags == 33) || (this.arrowFlags == 26) || (this.arrowFlags == 28))) return 25;
    if ((x > this.centerX - this.arrowWidth / 2) && (x < this.centerX + this.arrowWidth / 2) && (y > this.centerY - this.height / 2 - this.arrowLength - this.offset) && (y < this.centerY - this.height / 2 - this.offset) && ((this.arrowFlags == 1) || (this.arrowFlags == 4) || (this.arrowFlags == 34) || (this.arrowFlags == 9) || (this.arrowFlags == 31) || (this.arrowFlags == 29) || (this.arrowFlags == 26) || (this.arrowFlags == 6))) return 1;
    if ((x > this.centerX - this.arrowWidth / 2) && (x < this.centerX + this.arrowWidth / 2) && (y > this.centerY + this.height / 2 + this.offset) && (y < this.centerY + this.height / 2 + this.arrowLength + this.offset) && ((this.arrowFlags == 3) || (this.arrowFlags == 4) || (this.arrowFlags == 34) || (this.arrowFlags == 9) || (this.arrowFlags == 29) || (this.arrowFlags == 33) || (this.arrowFlags == 28) || (this.arrowFlags == 8))) return 3;
    return 0;
  }

  // 11 and 22 are the left and right halves of a split button, 33 the whole button
  public final int hitTest(int x, int y)
  {
    // Halves are tested first with the boxes paint draws them in; width 90, height 60, center
    // (100, 100) gives the left half x in (63, 93) and y in (95, 125), exclusive. A point
    // elsewhere on the face falls through to 33.
    if (this.type == ButtonType.SPLIT.intValue())
    {
      if ((x > this.centerX - this.width / 4 - this.width / 3 / 2) && (x < this.centerX - this.width / 4 + this.width / 3 / 2) && (y > this.centerY + this.height / 6 - this.height / 2 / 2) && (y < this.centerY + this.height / 6 + this.height / 2 / 2)) return 11;
      if ((x > this.centerX + this.width / 4 - this.width / 3 / 2) && (x < this.centerX + this.width / 4 + this.width / 3 / 2) && (y > this.centerY + this.height / 6 - this.height / 2 / 2) && (y < this.centerY + this.height / 6 + this.height / 2 / 2)) return 22;
    }
    // Edges are exclusive, so a point exactly on the border returns 0.
    if ((x > this.centerX - this.width / 2) && (x < this.centerX + this.width / 2) && (y > this.centerY - this.height / 2) && (y < this.centerY + this.height / 2)) return 33;
    return 0;
  }

  private int updateHitResult(int x, int y)
  {
    // Without arrows the result is 0; an arrow hit clears touched so the face is not drawn sunken
    // under it.
    if (this.arrowFlags == 0)
      this.hitResult = 0;
    else
    {
      this.hitResult = hitTestArrow(x, y);
      if (this.hitResult != 0) this.touched = false;
    }

    return this.hitResult;
  }

  /**
   * Same as updateHitResult but takes the arrow code directly; any value is stored when arrows
   * exist.
   */
  public final int setHitResult(int result)
  {
    if (this.arrowFlags == 0)
      this.hitResult = 0;
    else
    {
      this.hitResult = result;
      if (this.hitResult != 0) this.touched = false;
    }

    return this.hitResult;
  }

  public final int touchAt(int x, int y, boolean down)
  {
    // Reset on each call, so an up touch or a touch outside every area returns 0. For SPLIT only
    // the halves count: a touch on the face outside both halves returns 0.
    this.pendingAction = 0;

    if (this.type == ButtonType.SPLIT.intValue())
    {
      if (hitTest(x, y) == 11)
      {
        this.pendingAction = (down ? 11 : this.pendingAction);
        // touched follows down only when the touch is inside the area, so an up touch inside
        // clears it while one outside leaves it.
        this.touched = down;
      }

      if (hitTest(x, y) == 22)
      {
        this.pendingAction = (down ? 22 : this.pendingAction);
        this.touched = down;
      }
    }
    else if (hitTest(x, y) == 33)
    {
      this.pendingAction = (down ? 33 : this.pendingAction);
      this.touched = down;
    }

    // A body hit clears any arrow highlight.
    if (this.pendingAction != 0) this.hitResult = 0;

    return this.pendingAction;
  }

  /**
   * Same as touchAt but with the area code (11, 22 or 33) supplied instead of coordinates.
   */
  public final int selectOnTouch(int area, boolean down)
  {
    this.pendingAction = 0;

    if (this.type == ButtonType.SPLIT.intValue())
    {
      if (area == 11)
      {
        this.pendingAction = (down ? 11 : this.pendingAction);
        this.touched = down;
      }

      if (area == 22)
      {
        this.pendingAction = (down ? 22 : this.pendingAction);
        this.touched = down;
      }
    }
    else if (area == 33)
    {
      this.pendingAction = (down ? 33 : this.pendingAction);
      this.touched = down;
    }

    if (this.pendingAction != 0) this.hitResult = 0;
    return this.pendingAction;
  }

  public final int handleTouch(int x, int y, boolean down)
  {
    int result = 0;
    // With useSelectorFirst, a body code (11, 22, 33) is returned before arrows are tested;
    // otherwise only arrows are tested. Arrow codes 1, 3, 5 and 25 never equal body codes, so
    // callers can tell them apart.
    if (this.useSelectorFirst)
    {
      if ((result = touchAt(x, y, down)) != 0)
      {
        return result;
      }
      else
      {
        result = updateHitResult(x, y);
        if (result != 0) return result;
      }
    }
    else
    {
      result = updateHitResult(x, y);
      if (result != 0) return result;
    }
    return result;
  }

  public final int releaseTouch(boolean down)
  {
    // On release, clears pendingAction and hitResult so nothing stays sunken or highlighted, and
    // returns 1; a down call only sets touched and returns 0.
    this.touched = down;
    if (!down)
    {
      this.pendingAction = 0;
      this.hitResult = 0;
      return 1;
    }
    return 0;
  }
}
