/*
 * Fixed key and value for one picker choice, set by the constructor.
 */
package com.obvador.xiaomib.object;

public class PickerOption {
	public final String pickerKey;
	public final String pickerVal;

	public PickerOption(String k, String v)
	{
		this.pickerKey = k;
		this.pickerVal = v;
	}
}
