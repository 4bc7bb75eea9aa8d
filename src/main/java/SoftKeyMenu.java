import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A menu driven by touch and keys, showing up to three option buttons and
 * three soft keys. Use the layout() method to change the position and
 * dimensions of the option buttons.
 */
public final class SoftKeyMenu
{

	/**
	 * paint reads the first three entries as the red, green and blue values.
	 */
	private static int color[]         = Palette.SHADOW_GRAY;
	private static Painter renderer    = null;
	/**
	 * Slots 0 to 2 are the option buttons and slots 3 to 5 the three soft keys. Soft key i is
	 * drawn and hit-tested through items[i + 3].
	 */
	private static GameButton[] items  = null;
	private static int centerX         = 120;
	private static int centerY         = 160;
	private static int width           = 160;
	private static int height          = 106;
	private static int titleX          = 120;
	private static int titleY          = 15;
	private static int spaceBetween   = 10;
	private static int visibleItems    = 0;
	private static boolean bDraw       = false;
	/**
	 * Set whenever focus, options or layout change. paint then rebuilds the option buttons once
	 * through refreshItems and clears it.
	 */
	private static boolean require     = false;
	/**
	 * Menu id from setMenu, passed back as the second argument of every renderer.onMenuEvent
	 * call. It is -1 after a rejected setMenu.
	 */
	private static int iMenuId         = -1;
	/**
	 * left, middle and right hold option indices into opts, taken from optionsOrder, not positions
	 * in the order. middle is the focused option.
	 */
	private static int left            = 0;
	private static int middle          = 0;
	private static int right           = 0;
	private static boolean hidden      = false;
	private static int extraHeight     = 0;
	private static MenuOption[] opts   = null;
	private static Object[] softkeys   = null;
	private static Integer type        = null;
	private static Object title        = null;
	/**
	 * Option indices that can take focus, in ascending order. setOptionActive removes and
	 * reinserts entries, and optionsIndex is the focused position within this array.
	 */
	private static int[] optionsOrder  = null;
	private static int optionsIndex    = 0;

	/**
	 * Constructs the menu
	 */
	static
	{
		// The private constructor only fills the static fields, so running it once here makes
		// items ready before any static method is called.
		new SoftKeyMenu();
	}

	private SoftKeyMenu()
	{
		items = new GameButton[6];
		for (int i = 0; i < items.length; i++)
			items[i] = new GameButton();
		// Soft key buttons get fixed bounds here, and layout never moves them.
		items[3].setBounds(20, 300, 35, 35);
		items[4].setBounds(120, 300, 35, 35);
		items[5].setBounds(220, 300, 35, 35);
		items[3].setDimmed(true);
		items[4].setDimmed(true);
		items[5].setDimmed(true);
		require = true;
	}

	/**
	 * Handles drawing the menu on a Graphics object during GameCanvas render
	 * 
	 * @param g
	 *            the Graphics object to draw on
	 */
	public static void paint(Graphics g)
	{
		// If we're hidden just quit
		if (hidden)
		    return;

	    // Any exception during painting is swallowed, so a half-built menu never stops the canvas
	    // from rendering.
	    try
		{
			// Draw background color
			if (bDraw)
			{
				g.setColor(color[0], color[1], color[2]);
				// Fills a fixed 240 by 320 area whatever the layout values are.
				g.fillRect(0, 0, 240, 320);
			}

			// Draw title if any
			if (title != null && renderer != null)
			{
				renderer.drawItem(g, title, titleX, titleY, width, height);
			}

			// Draw softkeys if any
			if (softkeys != null)
			{
				for (int i = 0; i < softkeys.length; i++)
				{
					// Only 'enabled' soft keys
					if (softkeys[i] != null)
						items[i + 3].paint(g);
				}
			}

			// Draw the menu's items
			if (opts == null)
				return;

			// Layout current items according to user specs
			if (require)
			{
				// Rebuilding happens here and not in the setters, so several changes within one
				// frame cost a single refresh.
				refreshItems();
				require = false;
			}
			if (type != ButtonType.MENU_NO_BUTTONS)
			{
				// layout sets visibleItems only for one to three buttons. A no-button menu keeps
				// the previous count, which is why this loop is skipped for it.
				for(int i = 0; i < visibleItems; i++)
                    items[i].paint(g);
            }
		}
		catch (Exception e)
		{
			// Do nothing
		}
	}

	/**
	 * Main method called to define the menu type based on the user's specs
	 * 
	 * @param menuId
	 *            the ID of the menu, passed back to the renderer on menu
	 *            actions
	 * @param menuOptions
	 *            the menu type, followed by the title, followed by the menu
	 *            options (plain labels, or arrays holding a button type, a
	 *            label and any sub options), optionally followed at the end by
	 *            a softkeys array holding ButtonType.SOFTKEYS and three softkey
	 *            types (null where no softkey shall be shown)
	 * 
	 * @throws IllegalArgumentException
	 *             if the menu options have a wrong format
	 * 
	 */
	public static void setMenu(int menuId, Object[] menuOptions) throws IllegalArgumentException
	{
		try
		{
			// Stored before validation. The catch block resets it to -1 if the format is rejected.
			iMenuId = menuId;

			if (menuOptions == null || menuOptions.length < 2)
				throw new IllegalArgumentException("Menu's wrong format");

			// The type must be the ButtonType constant object itself. == compares references, so
			// an equal Integer built elsewhere is rejected.
			if (menuOptions[0] != ButtonType.MENU_ONE_BUTTON && menuOptions[0] != ButtonType.MENU_TWO_BUTTONS && menuOptions[0] != ButtonType.MENU_THREE_BUTTONS && menuOptions[0] != ButtonType.MENU_NO_BUTTONS)
				throw new IllegalArgumentException("Wrong menu type...");

			// A one-button menu needs the type, the title and at least one option. A length of 3
			// whose last entry is the softkeys array holds no option and is rejected.
			if (menuOptions[0] == ButtonType.MENU_ONE_BUTTON && ((menuOptions.length < 3) || (menuOptions.length == 3 && (menuOptions[menuOptions.length - 1] instanceof Object[]) && ((Object[]) menuOptions[menuOptions.length - 1])[0] == ButtonType.SOFTKEYS)))
				throw new IllegalArgumentException("Wrong number of options for ONE BUTTON MENU TYPE...");

			if (menuOptions[0] == ButtonType.MENU_TWO_BUTTONS && ((menuOptions.length < 4) || (menuOptions.length == 4 && (menuOptions[menuOptions.length - 1] instanceof Object[]) && ((Object[]) menuOptions[menuOptions.length - 1])[0] == ButtonType.SOFTKEYS)))
				throw new IllegalArgumentException("Wrong number of options for TWO BUTTONS MENU TYPE...");

			// Example: [THREE_BUTTONS, title, a, b, c] passes, while [THREE_BUTTONS, title, a, b,
			// softkeys] is rejected because only two options remain.
			if (menuOptions[0] == ButtonType.MENU_THREE_BUTTONS && ((menuOptions.length < 5) || (menuOptions.length == 5 && (menuOptions[menuOptions.length - 1] instanceof Object[]) && ((Object[]) menuOptions[menuOptions.length - 1])[0] == ButtonType.SOFTKEYS)))
				throw new IllegalArgumentException("Wrong number of options for THREE BUTTONS MENU TYPE...");

			// A no-button menu holds the type and the title, optionally followed by one softkeys
			// array. Any longer input is rejected.
			if (menuOptions[0] == ButtonType.MENU_NO_BUTTONS && ((menuOptions.length < 2) || (menuOptions.length > 3) || (menuOptions.length == 3 && (menuOptions[menuOptions.length - 1] instanceof Object[]) && ((Object[]) menuOptions[menuOptions.length - 1])[0] != ButtonType.SOFTKEYS)))
				throw new IllegalArgumentException("Wrong number of options for NO BUTTONS MENU TYPE...");

			// Clear menu
			optionsOrder = null;
			opts         = null;
			softkeys     = null;

			type  = (Integer) menuOptions[0];
			title = menuOptions[1];

			if (type != ButtonType.MENU_NO_BUTTONS)
			{
				// Set all menu options
				int stopPoint = menuOptions.length;
				if (menuOptions[menuOptions.length - 1] instanceof Object[] && ((Object[]) menuOptions[menuOptions.length - 1])[0] == ButtonType.SOFTKEYS)
				{
					// The two leading entries and the trailing softkeys array are not options. For
					// example, a length of 6 gives three options, taken from indices 2 to 4.
					opts = new MenuOption[menuOptions.length - 3];
					stopPoint = menuOptions.length - 1;
				} else
					opts = new MenuOption[menuOptions.length - 2];
				for (int i = 2, j = 0; i < stopPoint; i++, j++)
				{
					if (menuOptions[i] instanceof Object[])
					{
						Object[] subOpts = (Object[]) menuOptions[i];

						if (subOpts[0] != ButtonType.TOGGLE && subOpts[0] != ButtonType.CYCLIC && subOpts[0] != ButtonType.ITEMIZER)
							throw new IllegalArgumentException("Wrong button type...");

						// ITEMIZER is [type, label]. TOGGLE is [type, label, first, second] with
						// exactly two values. CYCLIC has the type, the label and at least two
						// values.
						if ((subOpts[0] == ButtonType.ITEMIZER && subOpts.length != 2) || (subOpts[0] == ButtonType.TOGGLE && subOpts.length != 4) || (subOpts[0] == ButtonType.CYCLIC && subOpts.length < 4))
							throw new IllegalArgumentException("Wrong number of suboptions...");

						if (subOpts[0] == ButtonType.ITEMIZER)
						{
							opts[j] = new MenuOption(subOpts[1], true, (Integer) subOpts[0]);
						} else if (subOpts[0] == ButtonType.TOGGLE || subOpts[0] == ButtonType.CYCLIC)
						{
							// Values start after the type and the label. For example, a CYCLIC
							// array of length 6 yields four sub options.
							MenuOption[] menuItems = new MenuOption[(subOpts.length - 2)];
							for (int y = 0, z = 2; y < menuItems.length; y++, z++)
								menuItems[y] = new MenuOption(subOpts[z], true);
							opts[j] = new MenuOption(subOpts[1], true, menuItems, (Integer) subOpts[0]);
						}

					} else
						opts[j] = new MenuOption(menuOptions[i], true);
				}
			}

			// Set all softkeys
			if (menuOptions[menuOptions.length - 1] instanceof Object[] && ((Object[]) menuOptions[menuOptions.length - 1])[0] == ButtonType.SOFTKEYS)
			{
				// The array must be exactly [SOFTKEYS, key0, key1, key2].
				if (((Object[]) menuOptions[menuOptions.length - 1]).length != 4)
					throw new IllegalArgumentException("Wrong number of softkeys...");
				Object[] skeys = (Object[]) menuOptions[menuOptions.length - 1];
				// The array has length 4, but only indices 0 to 2 are filled, so softkeys[3] stays
				// null. Every loop over softkeys skips null entries, which keeps items[i + 3]
				// within the six buttons.
				softkeys = new Object[skeys.length];
				for (int i = 1, j = 0; i < skeys.length; i++, j++)
				{
					if (skeys[i] == ButtonType.DOWN || skeys[i] == ButtonType.RIGHT || skeys[i] == ButtonType.LEFT_ICON || skeys[i] == ButtonType.CHECK || skeys[i] == ButtonType.UP || skeys[i] == ButtonType.LEFT || skeys[i] == ButtonType.RIGHT_ICON || skeys[i] == ButtonType.CROSS || skeys[i] == ButtonType.SLASH || skeys[i] == ButtonType.FLICKER || skeys[i] == ButtonType.LAST || skeys[i] == ButtonType.PLAIN || skeys[i] == null)
					{
						// A null entry hides that soft key, and its button keeps the type it had
						// before.
						if (skeys[i] != null)
							items[j + 3].setType(((Integer) skeys[i]).intValue());
						softkeys[j] = skeys[i];
					} else
						throw new IllegalArgumentException("Wrong softkey type...");
				}
			}

			// Focus on first option
			if (opts != null)
			{
				// Every option starts in the order, 0 to n-1, and option 0 gets focus. A no-button
				// menu leaves opts null and skips this.
				optionsOrder = new int[opts.length];
				for (int i = 0; i < optionsOrder.length; i++)
					optionsOrder[i] = i;
				focusButton(0);
			}
		}
		catch (IllegalArgumentException e)
		{
			// The whole state is cleared so that later calls see no menu rather than a partly
			// parsed one, and then the exception is rethrown. Soft key button types already set
			// are not reverted.
			opts         = null;
			softkeys     = null;
			type         = null;
			title        = null;
			optionsOrder = null;
			iMenuId      = -1;
			throw e;
		}

		// Always set the layout to default
		require = true;
		// Passing the current values re-runs only the placement for the new menu type.
		layout(centerX, centerY, width, height, spaceBetween);
	}

	/**
	 * Focuses the current active button to a new one
	 * 
	 * @param button
	 *            the index of the new button to be focused
	 */
	public static void focusButton(int button)
	{
		// Precondition: a menu with options is set, because opts is dereferenced without a null
		// check. button is an option index, not a position in the order.
		if (button >= 0 && button < opts.length)
		{
			int iOpt = 0;
			for (iOpt = 0; iOpt < optionsOrder.length && optionsOrder[iOpt] != button; iOpt++)
				;
			// An option taken out of the order by setOptionActive is not found, and focus stays
			// unchanged.
			if (iOpt < optionsOrder.length)
			{
				optionsIndex = iOpt;
				// Neighbours wrap around the order. Example: order [0, 1, 2, 3] at position 0
				// gives left 3, middle 0 and right 1. With a single option all three are the same.
				left   = optionsOrder[optionsIndex - 1 < 0 ? optionsOrder.length - 1 : (optionsIndex - 1) % optionsOrder.length];
				middle = optionsOrder[optionsIndex];
				right  = optionsOrder[optionsIndex + 1 > optionsOrder.length - 1 ? 0 : (optionsIndex + 1) % optionsOrder.length];
				require = true;
			}
		}
	}

	/**
	 * Selects a sub option of the given option
	 * 
	 * @param button
	 *            the index of the option
	 * @param suboption
	 *            the index of the suboption that should be selected
	 */
	public static void selectSubOption(int button, int suboption)
	{
		// Out-of-range option or sub option indices are ignored, and so are options without sub
		// options.
		if (button >= 0 && button < opts.length)
			if (opts[button].getSubOptions() != null && (suboption >= 0 && suboption < opts[button].getSubOptions().length))
			{
				opts[button].setSubIndex(suboption);
				require = true;
			}
	}

	/**
	 * Specifies any layout information to be modified from the current
	 * settings.
	 * 
	 * @param nCenterX
	 *            the x position or -1
	 * @param nCenterY
	 *            the y position or -1
	 * @param nWidth
	 *            the width or -1
	 * @param nHeight
	 *            the height or -1
	 * @param nSpaceBetween
	 *            the space between the items or -1
	 */
	public static void layout(int nCenterX, int nCenterY, int nWidth, int nHeight, int nSpaceBetween)
	{
		// Any negative argument keeps the current value, so -1 changes only the other settings.
		spaceBetween = nSpaceBetween > -1 ? nSpaceBetween : spaceBetween;
		centerX      = nCenterX > -1 ? nCenterX : centerX;
		centerY      = nCenterY > -1 ? nCenterY : centerY;
		width        = nWidth > -1 ? nWidth : width;
		height       = nHeight > -1 ? nHeight : height;

		// A no-button menu changes no option button and leaves visibleItems as it was.
		if (type == ButtonType.MENU_ONE_BUTTON)
		{
			visibleItems = 1;
			items[0].setBounds(centerX, centerY, width, height);
		} else if (type == ButtonType.MENU_TWO_BUTTONS)
		{
			visibleItems = 2;
			// Each button gets half the height and is offset by a quarter of the height plus the
			// spacing. Example: centerY 160, height 106 and spacing 10 give y values 124 and 196,
			// each 53 high.
			items[0].setBounds(centerX, centerY - (height / 4) - spaceBetween, width, height / 2);
			items[1].setBounds(centerX, centerY + (height / 4) + spaceBetween, width, height / 2);
		} else if (type == ButtonType.MENU_THREE_BUTTONS)
		{
			visibleItems = 3;
			// The side buttons are four fifths as wide and one fifth as high, plus extraHeight.
			// With the defaults the widths are 128 and 160, the heights 21 (plus extraHeight) and
			// 42, and the y values 115, 160 and 205.
			items[0].setBounds(centerX, centerY - ((2 * height) / 6) - spaceBetween, width - (width / 5), (height / 5) + extraHeight);
			items[1].setBounds(centerX, centerY, width, (2 * height) / 5);
			items[2].setBounds(centerX, centerY + ((2 * height) / 6) + spaceBetween, width - (width / 5), (height / 5) + extraHeight);
		}
	}

	/**
	 * Adds extra height the menu items (only for three-button menu)
	 * 
	 * @param nHeightPad
	 *            the amount of extra height
	 */
	public static void setItemPadding(int nHeightPad)
	{
		// This takes effect only at the next layout call, which setMenu also makes.
		extraHeight = nHeightPad;
	}

	/**
	 * Sets the style for all menu items
	 * 
	 * @param nArrowWidth
	 *            the arrows width for cyclic labels
	 * @param nArrowLength
	 *            the arrows length for cyclic labels
	 * @param nOffset
	 *            the offset passed to each option button
	 */
	public static void setItemStyle(int nArrowWidth, int nArrowLength, int nOffset)
	{
		// Only the three option buttons are styled. The soft key buttons keep their style.
		for (int i = 0; i <= 2; i++)
		{
			items[i].setArrowWidth(nArrowWidth);
			items[i].setArrowLength(nArrowLength);
			items[i].setOffset(nOffset);
		}
	}

	/**
	 * Sets the renderer used for the title and the buttons
	 * 
	 * @param renderWith
	 *            the renderer to use
	 * 
	 */
	public static void setRenderer(Painter renderWith)
	{
		// All buttons share the same painter through a static setter. This painter also receives
		// the onMenuEvent calls.
		GameButton.setRenderer(renderWith);
		renderer = renderWith;
	}

	/**
	 * Passes the given flag on to all buttons
	 * 
	 * @param bInput
	 *            the flag for the buttons
	 */
	public static void setInputEnabled(boolean bInput)
	{
		GameButton.setSimpleDrawing(bInput);
	}

	/**
	 * Notifies the game menu implementation of pointer press action.
	 * 
	 * @param x
	 *            X-position where pressed.
	 * @param y
	 *            Y-position where pressed.
	 */
	public static void onPointerPressed(int x, int y)
	{
		// If we're hidden quit
		if (hidden)
			return;

		// Highlight GameButton
		touchAt(x, y, true);
		// In a two-button menu, touching a button also moves focus to it: previousFocus selects
		// option 0 and nextFocus selects option 1.
		if (type == ButtonType.MENU_TWO_BUTTONS)
		{
			if (items[0].hitTest(x, y) == 33)
			{
				previousFocus();
				require = true;
			}
			if (items[1].hitTest(x, y) == 33)
			{
				nextFocus();
				require = true;
			}
		}
	}

	/**
	 * Notifies the game menu implementation of pointer release action.
	 * 
	 * @param x
	 *            X-position where released.
	 * @param y
	 *            Y-position where released.
	 */
	public static void onPointerReleased(int x, int y)
	{
		// If we're hidden quit
		if (hidden)
			return;

		// Every button's touch state is released before the release is evaluated.
		setAllFocused(false);
		// setMenu always leaves opts null for a no-button menu, so this branch handles all of
		// them.
		if (type == ButtonType.MENU_NO_BUTTONS && (opts == null || (opts != null && opts.length < 3)))
		{
			// Without soft keys, a release anywhere reports index -1 and hit code -1.
			if (softkeys == null)
				renderer.onMenuEvent(1, iMenuId, -1, -1);
			else
			{
				for (int i = 0; i < softkeys.length; i++)
				{
					if (softkeys[i] != null)
						if (items[i + 3].hitTest(x, y) == 33)
						{
							renderer.onMenuEvent(1, iMenuId, i, 33);
							return;
						}
				}
			}
		} else
		{
			// Check if a sublabel is involved
			// Hit codes: 1/3 previous/next option, 5/25 previous/next sub
			// option, 11/22 first/second toggle value, 33 button center
			if (opts != null && optionsOrder != null)
			{
				// Each variable holds the index of the button that carries that hit area, or -1 if
				// the menu type has none. In a one-button menu all areas are on items[0]. In a
				// two-button menu only the focused button is tested.
				int iPreviousHit = -1;
				int iNextHit = -1;
				int iCenterHit = -1;
				if (type == ButtonType.MENU_ONE_BUTTON)
					iNextHit = iPreviousHit = iCenterHit = 0;
				else if (type == ButtonType.MENU_THREE_BUTTONS)
				{
					iPreviousHit = 0;
					iNextHit = 2;
					iCenterHit = 1;
				} else if (type == ButtonType.MENU_TWO_BUTTONS)
					iCenterHit = middle == 0 ? 0 : 1;
				// Focus moves before the center is tested, so the center checks below read the
				// newly focused option.
				if (iPreviousHit != -1 && items[0].hitTestArrow(x, y) == 1)
				{
					previousFocus();
					// The previous arrow is always reported with button index 0.
					renderer.onMenuEvent(1, iMenuId, 0, 1);
					require = true;
				}
				if (iNextHit != -1 && items[iNextHit].hitTestArrow(x, y) == 3)
				{
					nextFocus();
					renderer.onMenuEvent(1, iMenuId, iNextHit, 3);
					require = true;
				}
				if (iCenterHit != -1)
					if (opts[middle].getType() == ButtonType.TOGGLE)
					{
						if (items[iCenterHit].hitTest(x, y) == 11)
						{
							// The event is reported even for a disabled option, but the option's
							// value is left unchanged.
							if (opts[middle].isEnabled())
								opts[middle].setSubIndex(0);
							renderer.onMenuEvent(1, iMenuId, iCenterHit, 11);
							require = true;
						} else if (items[iCenterHit].hitTest(x, y) == 22)
						{
							if (opts[middle].isEnabled())
								opts[middle].setSubIndex(1);
							renderer.onMenuEvent(1, iMenuId, iCenterHit, 22);
							require = true;
						}
					} else if (opts[middle].getType() == ButtonType.CYCLIC)
					{
						if (items[iCenterHit].hitTestArrow(x, y) == 5)
						{
							if (opts[middle].isEnabled())
							    selectPreviousSubOption();
							renderer.onMenuEvent(1, iMenuId, iCenterHit, 5);
							require = true;
						} else if (items[iCenterHit].hitTestArrow(x, y) == 25)
						{
							if (opts[middle].isEnabled())
							    selectNextSubOption();
							renderer.onMenuEvent(1, iMenuId, iCenterHit, 25);
							require = true;
						}
					} else if (items[iCenterHit].hitTest(x, y) == 33)
					{
						renderer.onMenuEvent(1, iMenuId, iCenterHit, 33);
					}
			}

			// Soft keys are checked after the option buttons. The first soft key hit is reported
			// with its index, 0 to 2, and ends the handling.
			if (softkeys != null)
			{
				// The user pressed a soft key?
				for (int i = 0; i < softkeys.length; i++)
				{
					if (softkeys[i] != null)
						if (items[i + 3].hitTest(x, y) == 33)
						{
							renderer.onMenuEvent(1, iMenuId, i, 33);
							return;
						}
				}
			}
		}
	}

	/**
	 * Notifies the game menu implementation of pointer press and drag action.
	 * 
	 * @param x
	 *            X-position where dragged.
	 * @param y
	 *            Y-position where dragged.
	 */
	public static void onPointerMoved(int x, int y)
	{
		// If we're hidden quit
		if (hidden)
			return;

		// Highlight GameButton
		touchAt(x, y, true);
		// This does the same as onPointerPressed, so dragging across a two-button menu moves focus
		// along with the pointer.
		if (type == ButtonType.MENU_TWO_BUTTONS)
		{
			if (items[0].hitTest(x, y) == 33)
			{
				previousFocus();
				require = true;
			}
			if (items[1].hitTest(x, y) == 33)
			{
				nextFocus();
				require = true;
			}
		}
	}

	/**
	 * Notifies the game menu implementation of key press action.
	 * 
	 * @param keyCode
	 *            Key code of the key that was pressed.
	 */
	public static void onKeyPressed(int keyCode)
	{
		// Do nothing if we're hidden
		if (hidden)
			return;

		// Highlight the buttons for this key
		highlightForKey(keyCode);
	}

	/**
	 * Notifies the game menu implementation of key release action.
	 * 
	 * @param keyCode
	 *            Key code of the key that was released.
	 */
	public static void onKeyReleased(int keyCode)
	{
		// Do nothing if we're hidden or have no options
		if (hidden || opts == null)
			return;

		// A no-button menu has no options and returns above, so this release does not run for it.
		setAllFocused(false);
		// Each negative key code is handled exactly like the numeric key it is paired with.
		switch (keyCode)
		{
		case -4:
		case Canvas.KEY_NUM6:
			if (opts[middle].getType() == ButtonType.TOGGLE)
			{
				// A toggle has exactly two values, so 1 selects the second value and 0 the first.
				// As with a touch, a disabled option keeps its value.
				if (opts[middle].isEnabled())
					opts[middle].setSubIndex(1);
				require = true;
			} else if (opts[middle].getType() == ButtonType.CYCLIC)
			{
				if (opts[middle].isEnabled())
					selectNextSubOption();
				require = true;
			}
			break;

		case -3:
		case Canvas.KEY_NUM4:
			if (opts[middle].getType() == ButtonType.TOGGLE)
			{
				if (opts[middle].isEnabled())
					opts[middle].setSubIndex(0);
				require = true;
			} else if (opts[middle].getType() == ButtonType.CYCLIC)
			{
				if (opts[middle].isEnabled())
					selectPreviousSubOption();
				require = true;
			}
			break;

		case -2:
		case Canvas.KEY_NUM8:
			// In a two-button menu this always selects option 1. The other menu types step through
			// the order and wrap around.
			nextFocus();
			require = true;
			break;

		case -1:
		case Canvas.KEY_NUM2:
			previousFocus();
			require = true;
			break;

		// Soft key and fire releases change no state here. Their presses are only highlighted in
		// highlightForKey.
		case -7:
			break;

		case -6:
			break;

		case -5:
		case Canvas.KEY_NUM5:
			break;
		}
	}

	/**
	 * Returns the center of the button showing an itemizer option, or null if
	 * no shown option is an itemizer
	 */
	public static int[] getSelectedValues()
	{
		// Returns the center of the first shown button, from left to right, whose option is an
		// ITEMIZER. For two buttons both options are checked whichever one has focus.
		if (type == ButtonType.MENU_ONE_BUTTON)
		{
			if (opts[middle].getType() == ButtonType.ITEMIZER)
				return items[0].getCenter();
		} else if (type == ButtonType.MENU_TWO_BUTTONS)
		{
			if (opts[0].getType() == ButtonType.ITEMIZER)
				return items[0].getCenter();
			else if (opts[1].getType() == ButtonType.ITEMIZER)
				return items[1].getCenter();
		} else if (type == ButtonType.MENU_THREE_BUTTONS)
		{
			if (opts[left].getType() == ButtonType.ITEMIZER)
				return items[0].getCenter();
			else if (opts[middle].getType() == ButtonType.ITEMIZER)
				return items[1].getCenter();
			else if (opts[right].getType() == ButtonType.ITEMIZER)
				return items[2].getCenter();
		}
		return null;
	}

	/**
	 * Returns the index of the currently selected option (e.g. for confirm
	 * menus)
	 */
	public static int getSelectedIndex()
	{
		// This is an option index into opts, not a position in the order.
		return middle;
	}

	/**
	 * Returns the currently selected sub option index of the given option
	 * (or zero if the option has no sub options)
	 */
	public static int getSubOptionIndex(int option)
	{
		// Zero is also returned for an unknown option or one without sub options, so it cannot be
		// told apart from the first sub option.
		if (option >= 0 && option < opts.length)
			if (opts[option].getSubOptions() != null)
				return opts[option].getSubIndex();
		return 0;
	}

	/**
	 * Checks whether the menu is currently hidden
	 */
	public static boolean isHidden()
	{
		return hidden;
	}

	/**
	 * Applies the current options to the option buttons; called lazily from
	 * paint()
	 */
	private static void refreshItems()
	{
		// Exceptions are swallowed. After a failure the remaining buttons keep what the previous
		// refresh gave them.
		try
		{
			// One button menu
			if (type == ButtonType.MENU_ONE_BUTTON)
			{
				// Construct the center item's arrowFlags (based on the number
				// of options
				// and the sub options of the option itself)
				int center = 0;
				// Flag 4 is set only while at least two options remain in the order. A cyclic
				// option adds 30 below, giving 34 or 30.
				if (optionsOrder.length >= 2)
					center |= 4;
				// Buttons are reused across menus, so every refresh first resets the type, pressed
				// state and focus before applying the option.
				items[0].setType(ButtonType.PLAIN.intValue());
				items[0].setPressed(true);
				items[0].setFocused(false);
				items[0].setUseSelectorFirst(true);
				items[0].setEnabled(opts[middle].isEnabled());
				if (opts[middle].getSubOptions() != null)
				{
					if (opts[middle].getType() == ButtonType.TOGGLE)
					{
						// getSubOption(0) and getSubOption(1) both exist because setMenu requires
						// exactly two toggle values.
						items[0].setLabels(opts[middle].getLabel(), opts[middle].getSubOption(0).getLabel(), opts[middle].getSubOption(1).getLabel());
						items[0].setType(ButtonType.TOGGLE.intValue());
						// The button is mirrored while the first toggle value is selected.
						items[0].setMirrored(opts[middle].getSubIndex() == 0);
					} else if (opts[middle].getType() == ButtonType.CYCLIC)
					{
						center += 30;
						items[0].setType(ButtonType.CYCLIC.intValue());
						items[0].setLabelPair(opts[middle].getLabel(), opts[middle].getSubOption(opts[middle].getSubIndex()).getLabel());
						// A cyclic button is enabled only while both the option and its current
						// value are enabled.
						if (opts[middle].isEnabled())
						    items[0].setEnabled(opts[middle].getSubOption(opts[middle].getSubIndex()).isEnabled());
						items[0].setUseSelectorFirst(false);
						
					}
				} else
				{
					if (opts[middle].getType() == ButtonType.ITEMIZER)
						items[0].setFocused(true);
					items[0].setLabel(opts[middle].getLabel());
				}
				items[0].setArrowFlags(center);
			}

			// Two buttons menu
			else if (type == ButtonType.MENU_TWO_BUTTONS)
			{

				// Left button
				items[0].setType(ButtonType.PLAIN.intValue());
				items[0].setFocused(false);
				items[0].setArrowFlags(0);
				// The pressed state marks the focused button. middle is 0 or 1 here.
				items[0].setPressed(middle == 0 ? true : false);
				items[0].setEnabled(opts[0].isEnabled());
				if (opts[0].getSubOptions() != null)
				{
					if (opts[0].getType() == ButtonType.TOGGLE)
					{
						items[0].setLabels(opts[0].getLabel(), opts[0].getSubOption(0).getLabel(), opts[0].getSubOption(1).getLabel());
						items[0].setType(ButtonType.TOGGLE.intValue());
						items[0].setMirrored(opts[0].getSubIndex() == 0);
					} else if (opts[0].getType() == ButtonType.CYCLIC)
					{
						items[0].setArrowFlags(30);
						items[0].setType(ButtonType.CYCLIC.intValue());
						items[0].setLabelPair(opts[0].getLabel(), opts[0].getSubOption(opts[0].getSubIndex()).getLabel());
						if (opts[0].isEnabled())
						     items[0].setEnabled(opts[0].getSubOption(opts[0].getSubIndex()).isEnabled());
					}
				} else
				{
					if (opts[0].getType() == ButtonType.ITEMIZER)
						items[0].setFocused(true);
					items[0].setLabel(opts[0].getLabel());
				}

				// Right button
				items[1].setType(ButtonType.PLAIN.intValue());
				items[1].setFocused(false);
				items[1].setArrowFlags(0);
				items[1].setPressed(middle == 1 ? true : false);
				items[1].setEnabled(opts[1].isEnabled());
				if (opts[1].getSubOptions() != null)
				{
					if (opts[1].getType() == ButtonType.TOGGLE)
					{
						items[1].setLabels(opts[1].getLabel(), opts[1].getSubOption(0).getLabel(), opts[1].getSubOption(1).getLabel());
						items[1].setType(ButtonType.TOGGLE.intValue());
						items[1].setMirrored(opts[1].getSubIndex() == 0);
					} else if (opts[1].getType() == ButtonType.CYCLIC)
					{
						items[1].setArrowFlags(30);
						items[1].setType(ButtonType.CYCLIC.intValue());
						items[1].setLabelPair(opts[1].getLabel(), opts[1].getSubOption(opts[1].getSubIndex()).getLabel());
						if (opts[1].isEnabled())
						    items[1].setEnabled(opts[1].getSubOption(opts[1].getSubIndex()).isEnabled());
					}
				} else
				{
					if (opts[1].getType() == ButtonType.ITEMIZER)
						items[1].setFocused(true);
					items[1].setLabel(opts[1].getLabel());
				}

			}

			// Three buttons menu
			else if (type == ButtonType.MENU_THREE_BUTTONS)
			{

				// Left item
				items[0].setType(ButtonType.PLAIN.intValue());
				items[0].setArrowFlags(1);
				items[0].setPressed(false);
				items[0].setFocused(false);
				items[0].setEnabled(opts[left].isEnabled());
				if (opts[left].getSubOptions() != null)
				{
					// The side buttons of a three-button menu show only the option label, never
					// the sub option value.
					if (opts[left].getType() == ButtonType.TOGGLE || opts[left].getType() == ButtonType.CYCLIC)
						items[0].setLabel(opts[left].getLabel());
				} else
				{
					if (opts[left].getType() == ButtonType.ITEMIZER)
						items[0].setFocused(true);
					items[0].setLabel(opts[left].getLabel());
				}

				// Middle item
				items[1].setType(ButtonType.PLAIN.intValue());
				items[1].setArrowFlags(0);
				items[1].setPressed(true);
				items[1].setFocused(false);
				items[1].setEnabled(opts[middle].isEnabled());
				if (opts[middle].getSubOptions() != null)
				{
					if (opts[middle].getType() == ButtonType.TOGGLE)
					{
						items[1].setLabels(opts[middle].getLabel(), opts[middle].getSubOption(0).getLabel(), opts[middle].getSubOption(1).getLabel());
						items[1].setType(ButtonType.TOGGLE.intValue());
						items[1].setMirrored(opts[middle].getSubIndex() == 0);
					} else if (opts[middle].getType() == ButtonType.CYCLIC)
					{
						items[1].setArrowFlags(30);
						items[1].setType(ButtonType.CYCLIC.intValue());
						items[1].setLabelPair(opts[middle].getLabel(), opts[middle].getSubOption(opts[middle].getSubIndex()).getLabel());
						if (opts[middle].isEnabled())
						    items[1].setEnabled(opts[middle].getSubOption(opts[middle].getSubIndex()).isEnabled());
					}
				} else
				{
					if (opts[middle].getType() == ButtonType.ITEMIZER)
						items[1].setFocused(true);
					items[1].setLabel(opts[middle].getLabel());
				}

				// Right item
				items[2].setType(ButtonType.PLAIN.intValue());
				items[2].setArrowFlags(3);
				items[2].setPressed(false);
				items[2].setFocused(false);
				items[2].setEnabled(opts[right].isEnabled());
				if (opts[right].getSubOptions() != null)
				{
					if (opts[right].getType() == ButtonType.TOGGLE || opts[right].getType() == ButtonType.CYCLIC)
						items[2].setLabel(opts[right].getLabel());
				} else
				{
					if (opts[right].getType() == ButtonType.ITEMIZER)
						items[2].setFocused(true);
					items[2].setLabel(opts[right].getLabel());
				}

			}
		}
		catch(Exception e) {}
	}

	/**
	 * Moves the current focus of the menu one option after
	 */
	private static void nextFocus()
	{
		if (type == ButtonType.MENU_ONE_BUTTON || type == ButtonType.MENU_THREE_BUTTONS)
		{
			// Steps past the end back to position 0. Example: order [0, 2, 3] at position 2 moves
			// to position 0, giving left 3, middle 0 and right 2.
			optionsIndex    = optionsIndex + 1 > optionsOrder.length - 1 ? 0 : (optionsIndex + 1) % optionsOrder.length;
			left   = optionsOrder[optionsIndex - 1 < 0 ? optionsOrder.length - 1 : (optionsIndex - 1) % optionsOrder.length];
			middle = optionsOrder[optionsIndex];
			right  = optionsOrder[optionsIndex + 1 > optionsOrder.length - 1 ? 0 : (optionsIndex + 1) % optionsOrder.length];
		} else if (type == ButtonType.MENU_TWO_BUTTONS)
		{
			// Two buttons have no order to walk, so this always selects option 1.
			middle = 1;
			left  = 0;
		}
	}

	/**
	 * Moves the current focus of the menu one option before
	 */
	private static void previousFocus()
	{
		if (type == ButtonType.MENU_ONE_BUTTON || type == ButtonType.MENU_THREE_BUTTONS)
		{
			// Steps before the start back to the last position.
			optionsIndex    = optionsIndex - 1 < 0 ? optionsOrder.length - 1 : (optionsIndex - 1) % optionsOrder.length;
			left   = optionsOrder[optionsIndex - 1 < 0 ? optionsOrder.length - 1 : (optionsIndex - 1) % optionsOrder.length];
			middle = optionsOrder[optionsIndex];
			right  = optionsOrder[optionsIndex + 1 > optionsOrder.length - 1 ? 0 : (optionsIndex + 1) % optionsOrder.length];
		} else if (type == ButtonType.MENU_TWO_BUTTONS)
		{
			middle = 0;
			left  = 1;
		}
	}

	/**
	 * Moves the focused option to its next sub option
	 */
	private static void selectNextSubOption()
	{
		if (type == ButtonType.MENU_ONE_BUTTON || type == ButtonType.MENU_THREE_BUTTONS)
		{
			opts[middle].nextSubOption();
		} else if (type == ButtonType.MENU_TWO_BUTTONS)
		{
			// A toggle is set to its second value instead of wrapping.
			if (opts[middle].getType() == ButtonType.TOGGLE)
				opts[middle].setSubIndex(1);
			else if (opts[middle].getType() == ButtonType.CYCLIC)
				opts[middle].nextSubOption();
		}
	}

	/**
	 * Moves the focused option to its previous sub option
	 */
	private static void selectPreviousSubOption()
	{
		if (type == ButtonType.MENU_ONE_BUTTON || type == ButtonType.MENU_THREE_BUTTONS)
		{
			opts[middle].previousSubOption();
		} else if (type == ButtonType.MENU_TWO_BUTTONS)
		{
			if (opts[middle].getType() == ButtonType.TOGGLE)
				opts[middle].setSubIndex(0);
			else if (opts[middle].getType() == ButtonType.CYCLIC)
				opts[middle].previousSubOption();
		}
	}

	/**
	 * Propagates touch to any given points all items in order for them to
	 * evaluate themselves
	 * 
	 * @param x
	 *            the X position
	 * @param y
	 *            the Y position
	 * @param down
	 *            whether a touch down action occurred
	 */
	private static void touchAt(int x, int y, boolean down)
	{
		// Index into items of the button that claimed the touch, or -1 if none did.
		int start = -1;

		// Touch softkeys
		if (softkeys != null)
		{
			// Soft keys get the touch before the option buttons, and the first button that returns
			// non-zero claims it.
			for (int i = 0; i < softkeys.length; i++)
			{
				if (softkeys[i] != null)
					if (items[i + 3].touchAt(x, y, down) != 0)
					{
						start = i + 3;
						break;
					}
			}
		}

		// If option's sub option arrows are activated
		if (opts != null && optionsOrder != null)
		{

			// Touch them first so they won't show up the center's events
			if (start == -1)
			{
				for (int i = 0; i < visibleItems; i++)
				{
					// Buttons with arrow flags go through handleTouch, and the others through
					// touchAt.
					if (items[i].getArrowFlags() != 0)
					{
						if (items[i].handleTouch(x, y, down) != 0)
						{
							start = i;
							break;
						}
					} else
					{
						if (items[i].touchAt(x, y, down) != 0)
						{
							start = i;
							break;
						}
					}
				}
			}

			// Notify the rest items to release touch
			if (start != -1)
			{
				// Every other button, soft keys included, is released.
				for (int i = 0; i < items.length; i++)
				{
					if (i != start)
						items[i].releaseTouch(false);
				}
			}

			// If nothing was touched, release ALL
			else
			{
				for (int i = 0; i < items.length; i++)
					items[i].releaseTouch(false);
			}
		}

	}

	/**
	 * Highlights any given keys according to the current menu type
	 * 
	 * @param nKey
	 *            the key pressed
	 */
	private static void highlightForKey(int nKey)
	{
		// Reset all first
		for (int i = 0; i < items.length; i++)
			items[i].releaseTouch(false);

		// Check for soft-keys
		if (softkeys != null)
		{
			switch (nKey)
			{
			// Only -6 and -7 map to soft keys, to items[3] and items[5]. The middle soft key has
			// no key here.
			case -6:
				items[3].releaseTouch(true);
				break;

			case -7:
				items[5].releaseTouch(true);
				break;
			}
		}

		// If option's sub option arrows are activated
		if (opts != null && optionsOrder != null)
		{
			switch (nKey)
			{
			// Up and down set no hit result in a two-button menu.
			case -2:
			case Canvas.KEY_NUM8:
				if (type == ButtonType.MENU_ONE_BUTTON)
					items[0].setHitResult(3);
				else if (type == ButtonType.MENU_THREE_BUTTONS)
					items[2].setHitResult(3);
				break;

			case -1:
			case Canvas.KEY_NUM2:
				if (type == ButtonType.MENU_ONE_BUTTON)
					items[0].setHitResult(1);
				else if (type == ButtonType.MENU_THREE_BUTTONS)
					items[0].setHitResult(1);
				break;

			case -4:
			case Canvas.KEY_NUM6:
				if (type == ButtonType.MENU_ONE_BUTTON)
				{
					if (opts[middle].getType() == ButtonType.TOGGLE)
					    items[0].selectOnTouch(22, true);
					else
						items[0].setHitResult(25);
				} else if (type == ButtonType.MENU_TWO_BUTTONS)
				{
					// In a two-button menu middle equals the focused button's index, so it indexes
					// items directly.
					if (opts[middle].getType() == ButtonType.TOGGLE)
						items[middle].selectOnTouch(22, true);
					else
						items[middle].setHitResult(25);
				} else if (type == ButtonType.MENU_THREE_BUTTONS)
				{
					if (opts[middle].getType() == ButtonType.TOGGLE)
						items[1].selectOnTouch(22, true);
					else
						items[1].setHitResult(25);
				}
				break;

			case -3:
			case Canvas.KEY_NUM4:
				if (type == ButtonType.MENU_ONE_BUTTON)
				{
					if (opts[middle].getType() == ButtonType.TOGGLE)
						items[0].selectOnTouch(11, true);
					else
						items[0].setHitResult(5);
				} else if (type == ButtonType.MENU_TWO_BUTTONS)
				{
					if (opts[middle].getType() == ButtonType.TOGGLE)
						items[middle].selectOnTouch(11, true);
					else
						items[middle].setHitResult(5);
				} else if (type == ButtonType.MENU_THREE_BUTTONS)
				{
					if (opts[middle].getType() == ButtonType.TOGGLE)
						items[1].selectOnTouch(11, true);
					else
						items[1].setHitResult(5);
				}
				break;

			case -5:
			case Canvas.KEY_NUM5:
				// Fire highlights only plain options. Toggle and cyclic options react to left and
				// right instead.
				if (opts[middle].getType() != ButtonType.TOGGLE && opts[middle].getType() != ButtonType.CYCLIC)
				{
					if (type == ButtonType.MENU_ONE_BUTTON)
						items[0].releaseTouch(true);
					else if (type == ButtonType.MENU_TWO_BUTTONS)
						items[middle].releaseTouch(true);
					else if (type == ButtonType.MENU_THREE_BUTTONS)
						items[1].releaseTouch(true);
				}
				break;
			}
		}
	}

	/**
	 * Calls releaseTouch on all menu items
	 * 
	 * @param bPointerPress
	 *            the value passed to every item
	 */
	private static void setAllFocused(boolean bPointerPress)
	{
		// This applies to all six buttons, soft keys included.
		for (int i = 0; i < items.length; i++)
			items[i].releaseTouch(bPointerPress);
	}

	/**
	 * Takes the given option out of the navigation order or puts it back
	 * (not for two-button or no-button menus)
	 * 
	 * @param option
	 *            the index of the option
	 * @param remove
	 *            true to take the option out of the order, false to put it
	 *            back
	 */
	public static void setOptionActive(int option, boolean remove)
	{
		// Precondition: opts is set. Passing true for remove takes the option out of the order,
		// and false puts it back.
		if (option >= 0 && option < opts.length)
		{
			if (type != ButtonType.MENU_NO_BUTTONS && type != ButtonType.MENU_TWO_BUTTONS)
			{
				// Take the option out of the order
				if (remove)
				{
					// Removal keeps at least one option in a one-button menu and at least three in
					// a three-button menu, so left, middle and right stay distinct there.
					if (((type == ButtonType.MENU_ONE_BUTTON && optionsOrder.length > 1) || (type == ButtonType.MENU_THREE_BUTTONS && optionsOrder.length > 3)))
					{
						int disabledOption = 0;
						for (disabledOption = 0; disabledOption < optionsOrder.length && optionsOrder[disabledOption] != option; disabledOption++)
							;
						// Only if the option was found in the order
						if ((disabledOption == 0 && optionsOrder[disabledOption] == option) || (disabledOption > 0 && disabledOption < optionsOrder.length))
						{
							// The order is copied without the found position. Example: removing
							// option 1 from [0, 1, 2, 3] gives [0, 2, 3].
							int[] prevOrder = new int[optionsOrder.length - 1];
							for (int i = 0, j = 0; i < prevOrder.length; i++, j++)
							{
								if (j == disabledOption)
									j++;
								prevOrder[i] = optionsOrder[j];
							}
							optionsOrder = prevOrder;
						}
					}
				}

				// Put the option back into its sorted place in the order
				else
				{
					int disabledOption = 0;
					// The search stops at the first entry that is not below the option, which
					// keeps the order sorted.
					for (disabledOption = 0; disabledOption < optionsOrder.length && (optionsOrder[disabledOption] != option && optionsOrder[disabledOption] < option); disabledOption++)
						;
					// The option is already in the order, so nothing changes and focus is left as
					// it is.
					if (disabledOption < optionsOrder.length && optionsOrder[disabledOption] == option)
						return;

					if (disabledOption >= optionsOrder.length || optionsOrder[disabledOption] > option)
					{
						// Example: putting 1 back into [0, 2, 3] stops at position 1 and gives [0,
						// 1, 2, 3]. An option above all entries is appended.
						int[] prevOrder = new int[optionsOrder.length + 1];
						int oldOrder = 0;
						for (int i = 0; i < prevOrder.length; i++)
						{
							if (i == disabledOption)
								prevOrder[i] = option;
							else
							{
								prevOrder[i] = optionsOrder[oldOrder];
								oldOrder++;
							}
						}
						if (disabledOption >= optionsOrder.length)
							prevOrder[prevOrder.length - 1] = option;
						optionsOrder = prevOrder;
					}
				}

				// Any removal or insertion that reaches here resets focus to the first option in
				// the order, even when the order did not change.
				optionsIndex    = 0;
				left   = optionsOrder[optionsIndex - 1 < 0 ? optionsOrder.length - 1 : (optionsIndex - 1) % optionsOrder.length];
				middle = optionsOrder[optionsIndex];
				right  = optionsOrder[optionsIndex + 1 > optionsOrder.length - 1 ? 0 : (optionsIndex + 1) % optionsOrder.length];
				require = true;
			}
		}
	}

	/**
	 * Enables or disables an entire menu option
	 * 
	 * @param option
	 *            the index of the menu option to enable/disable
	 * @param enabled
	 *            whether this option shall be enabled or not
	 */
	public static void setOptionEnabled(int option, boolean enabled)
	{
		// Only the flag changes. Nothing sets require here, so the button shows the change at the
		// next refresh caused by something else.
		if (option >= 0 && option < opts.length)
			opts[option].setEnabled(enabled);
	}

	/**
	 * Discerns whether a given menu option is enabled
	 * 
	 * @param option
	 *            the index of the menu option to examine
	 */
	public static boolean isOptionEnabled(int option)
	{
		if (option >= 0 && option < opts.length)
			return opts[option].isEnabled();
		return false;
	}

}
