import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that every menu screen rests on: SoftKeyMenu's menu format, its focus order and the
 * hit codes that GameButton reports.
 */
public class MenuRulesTest {
 private final List<String> events = new ArrayList<String>();

 @Before
 public void renderer() {
  SoftKeyMenu.setRenderer(new Painter() {
   public void drawItem(Graphics g, Object item, int x, int y, int width, int height) {
   }

   public void onMenuEvent(int action, int menuId, int index, int hit) {
    events.add(action + "," + menuId + "," + index + "," + hit);
   }
  });
 }

 private static Object[] softkeys() {
  return new Object[] {ButtonType.SOFTKEYS, null, null, ButtonType.LEFT_ICON};
 }

 @Test
 public void setMenuRejectsWrongFormatsAndClearsTheMenu() {
  Object[][] wrong = {
   {ButtonType.MENU_THREE_BUTTONS, "t", "a", "b", softkeys()},
   {new Integer(43), "t", "a", "b", "c"},
   {ButtonType.MENU_ONE_BUTTON, "t", new Object[] {ButtonType.TOGGLE, "a", "on"}},
   {ButtonType.MENU_NO_BUTTONS, "t", "a", "b"},
   {ButtonType.MENU_ONE_BUTTON, "t", "a", new Object[] {ButtonType.SOFTKEYS, ButtonType.ITEMIZER, null, null}},
  };
  for (int k = 0; k < wrong.length; k++) {
   try {
    SoftKeyMenu.setMenu(k, wrong[k]);
    fail("menu " + k + " accepted");
   } catch (IllegalArgumentException e) {
   }
  }
  SoftKeyMenu.setMenu(9, new Object[] {ButtonType.MENU_NO_BUTTONS, null, softkeys()});
  assertNull(SoftKeyMenu.getSelectedValues());
 }

 @Test
 public void focusWrapsAndSkipsRemovedOptions() {
  SoftKeyMenu.setMenu(0, new Object[] {ButtonType.MENU_THREE_BUTTONS, "t", "a", "b", "c", "d", "e"});
  SoftKeyMenu.onKeyReleased(-1);
  assertEquals(4, SoftKeyMenu.getSelectedIndex());
  SoftKeyMenu.onKeyReleased(-2);
  assertEquals(0, SoftKeyMenu.getSelectedIndex());
  // The main menu takes its store entries out of the order when the store is unavailable.
  SoftKeyMenu.setOptionActive(1, true);
  SoftKeyMenu.onKeyReleased(-2);
  assertEquals(2, SoftKeyMenu.getSelectedIndex());
  SoftKeyMenu.setOptionActive(1, false);
  SoftKeyMenu.onKeyReleased(-2);
  assertEquals(1, SoftKeyMenu.getSelectedIndex());
 }

 @Test
 public void toggleHalvesReportTheirCodeAndSetTheValue() {
  SoftKeyMenu.setMenu(5, new Object[] {ButtonType.MENU_ONE_BUTTON, "t",
   new Object[] {ButtonType.TOGGLE, "Music", "Yes", "No"}, softkeys()});
  SoftKeyMenu.layout(120, 160, 90, 60, 0);
  SoftKeyMenu.paint(null);
  // The halves are width / 3 wide, a quarter of the width left and right of the centre.
  SoftKeyMenu.onPointerReleased(120 + 22, 170);
  assertEquals(1, SoftKeyMenu.getSubOptionIndex(0));
  SoftKeyMenu.onPointerReleased(120 - 22, 170);
  assertEquals(0, SoftKeyMenu.getSubOptionIndex(0));
  // The back soft key sits at (220, 300).
  SoftKeyMenu.onPointerReleased(220, 300);
  assertEquals("[1,5,0,22, 1,5,0,11, 1,5,2,33]", events.toString());
  // A disabled toggle keeps its value under keys, as under touch.
  SoftKeyMenu.setOptionEnabled(0, false);
  SoftKeyMenu.onKeyReleased(-4);
  assertEquals(0, SoftKeyMenu.getSubOptionIndex(0));
 }

 @Test
 public void takingOutTheFocusedOptionRebuildsTheButtonForTheNext() {
  SoftKeyMenu.setMenu(6, new Object[] {ButtonType.MENU_ONE_BUTTON, "t", "a",
   new Object[] {ButtonType.TOGGLE, "Music", "Yes", "No"}});
  SoftKeyMenu.layout(120, 160, 90, 60, 0);
  SoftKeyMenu.paint(null);
  SoftKeyMenu.setOptionActive(0, true);
  SoftKeyMenu.paint(null);
  // The button is the toggle's now, so its right half sets the second value.
  SoftKeyMenu.onPointerReleased(120 + 22, 170);
  assertEquals(1, SoftKeyMenu.getSubOptionIndex(1));
 }

 @Test
 public void anItemizersMarkGoesByItsButtonsCentre() {
  SoftKeyMenu.setMenu(3, new Object[] {ButtonType.MENU_ONE_BUTTON, "t", new Object[] {ButtonType.ITEMIZER, "Store"}});
  SoftKeyMenu.layout(120, 175, 220, 160, 5);
  assertArrayEquals(new int[] {120, 175}, SoftKeyMenu.getSelectedValues());
 }

 @Test
 public void cornerArrowsAnswerOnBothTheirSides() {
  GameButton button = new GameButton();
  button.setBounds(100, 100, 40, 20);
  // Left and top: each arrow is 10 px long beside the face and 15 px wide.
  button.setArrowFlags(6);
  assertEquals(5, button.hitTestArrow(75, 100));
  assertEquals(1, button.hitTestArrow(100, 85));
  assertEquals(0, button.hitTestArrow(125, 100));
 }

 @Test
 public void cyclicArrowsStepTheValue() {
  SoftKeyMenu.setMenu(4, new Object[] {ButtonType.MENU_ONE_BUTTON, "t",
   new Object[] {ButtonType.CYCLIC, null, "a", "b", "c"}});
  SoftKeyMenu.layout(120, 235, 0, 40, 0);
  SoftKeyMenu.setItemStyle(40, 30, 25);
  SoftKeyMenu.paint(null);
  // The left arrow lies between the offset and the arrow's length left of the button.
  SoftKeyMenu.onPointerReleased(120 - 25 - 15, 235);
  assertEquals(2, SoftKeyMenu.getSubOptionIndex(0));
  SoftKeyMenu.onKeyReleased(-4);
  assertEquals(0, SoftKeyMenu.getSubOptionIndex(0));
  assertEquals("[1,4,0,5]", events.toString());
 }
}
