package com.talnora.android.followme.DataTypes;

/**
 * One named value from the theme's variables (colours, sizes, line counts).
 */
public class ThemeVariable {

	public String name;
	public String value;

	public ThemeVariable(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
