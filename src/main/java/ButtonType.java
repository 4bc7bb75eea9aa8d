/**
 * Button, item and menu types. Callers compare them by reference, so each is its own Integer
 * object. PLAIN to LAST are consecutive and are what GameButton.setType takes; the menu types,
 * ITEMIZER and SOFTKEYS lie outside that range.
 */
public interface ButtonType
{
  public static final Integer PLAIN = new Integer(0);
  public static final Integer TWO_LINES = new Integer(1);
  public static final Integer SPLIT = new Integer(2);
  public static final Integer DOWN = new Integer(3);
  public static final Integer UP = new Integer(4);
  public static final Integer RIGHT = new Integer(5);
  public static final Integer LEFT = new Integer(6);
  public static final Integer CHECK = new Integer(7);
  public static final Integer LEFT_ICON = new Integer(8);
  public static final Integer RIGHT_ICON = new Integer(9);
  public static final Integer CROSS = new Integer(10);
  public static final Integer SLASH = new Integer(11);
  public static final Integer FLICKER = new Integer(12);
  public static final Integer LAST = new Integer(13);

  // A toggle is drawn as a split button, a cyclic option as a label pair.
  public static final Integer TOGGLE = SPLIT;
  public static final Integer CYCLIC = TWO_LINES;
  public static final Integer ITEMIZER = new Integer(20);

  public static final Integer SOFTKEYS = new Integer(30);

  public static final Integer MENU_NO_BUTTONS = new Integer(40);
  public static final Integer MENU_ONE_BUTTON = new Integer(41);
  public static final Integer MENU_TWO_BUTTONS = new Integer(42);
  public static final Integer MENU_THREE_BUTTONS = new Integer(43);
}
