/**
 * A menu entry holding a label, an enabled flag, an optional type and optional child entries, plus
 * a cursor into those children that wraps at both ends when stepped.
 */
final class MenuOption
{

	// An option can be either enabled or disabled for display purposes
	private boolean enabled   = true;
	private Object label      = null;
	private Integer type      = null;
	private MenuOption[] subOptions    = null;
	/**
	 * Cursor into subOptions, starting at 0.
	 */
	private int subIndex      = 0;

	// Constructor for a plain option or a sub option
	public MenuOption(Object label, boolean enabled)
	{
		this.label   = label;
		this.enabled = enabled;
	}

	// Constructor for a typed option without sub options
	public MenuOption(Object label, boolean enabled, Integer type)
	{
		this.label   = label;
		this.enabled = enabled;
		this.type    = type;
	}

	// Constructor for suboption parent
	public MenuOption(Object label, boolean enabled, MenuOption[] subOptions, Integer type)
	{
		this.label      = label;
		this.enabled    = enabled;
		this.subOptions = subOptions;
		this.type       = type;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final Object getLabel()
	{
		return label;
	}
	
	public final Integer getType()
	{
		return type;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public final MenuOption[] getSubOptions()
	{
		return subOptions;
	}

	public final MenuOption getSubOption(int subOption)
	{
		// An out-of-range index gives null, but subOptions must be non-null.
		if (subOption < 0 || subOption >= subOptions.length)
			return null;
		return subOptions[subOption];
	}

	public final void nextSubOption()
	{
		// Without sub options the cursor stays put; otherwise it wraps, so with three entries 2
		// becomes 0.
		if (subOptions != null)
			subIndex = subIndex + 1 > subOptions.length - 1 ? 0 : (subIndex + 1) % subOptions.length;
	}

	public final void previousSubOption()
	{
		// Steps back with wrap-around, so with three entries 0 becomes 2.
		if (subOptions != null)
			subIndex = subIndex - 1 < 0 ? subOptions.length - 1 : (subIndex - 1) % subOptions.length;
	}

	public final void setSubIndex(int subIndex)
	{
		// Stored without a range check; getSubOption returns null for an out-of-range cursor.
		this.subIndex = subIndex;
	}

	public final int getSubIndex()
	{
		return subIndex;
	}

}
