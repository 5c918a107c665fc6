/*
 * Maps icon name strings to drawable resource ids for map pins, with the plain pin as the fallback
 * for a null or unknown name. The two-argument form first appends a colour suffix to the name and
 * then goes through the same lookup. A coloured variant is therefore used only if its combined
 * name is listed.
 */
package com.lorlenor.trackwork.utils;

import android.graphics.Color;

import com.lorlenor.trackwork.R;

public class IconFactory {
	
	/**
	 * Retrieves icon with given string identifier.
	 *  
	 * @param drawableName string icon identifier
	 * @return drawabe resource id for icon. Returns a default pin icon if identifier is unknown.
	 */
	public static int getIcon(String drawableName) {
		// Null is handled first because each later branch calls equals on the name and would throw
		// on null. Matching after that is exact and case-sensitive, so "PIN1" falls through to the
		// default pin.
		if(drawableName == null)
		{
			return R.drawable.pin;
		}
		else if (drawableName.equals("pin1"))
		{
			return R.drawable.pin1;
		}
		else if (drawableName.equals("pin2"))
		{
			return R.drawable.pin2;
		}
		else if (drawableName.equals("pin3"))
		{
			return R.drawable.pin3;
		}
		else if (drawableName.equals("pin4"))
		{
			return R.drawable.pin4;
		}
		else if (drawableName.equals("pin5"))
		{
			return R.drawable.pin5;
		}
		else if (drawableName.equals("pin6"))
		{
			return R.drawable.pin6;
		}
		else if (drawableName.equals("pin1_pivo"))
		{
			return R.drawable.pin2_pivo;
		}
		else if (drawableName.equals("pin2_pivo"))
		{
			return R.drawable.pin2_pivo;
		}
		else if (drawableName.equals("pin3_pivo"))
		{
			return R.drawable.pin3_pivo;
		}
		else if (drawableName.equals("pin4_pivo"))
		{
			return R.drawable.pin4_pivo;
		}
		else if (drawableName.equals("pin_yell"))
		{
			return R.drawable.pin_yell;
		}
		else if (drawableName.equals("pin_yell_lf"))
		{
			return R.drawable.pin_yell_lf;
		}
		else if (drawableName.equals("pin_yell_rg"))
		{
			return R.drawable.pin_yell_rg;
		}
		else if (drawableName.equals("pin_oran"))
		{
			return R.drawable.pin_oran;
		}
		else if (drawableName.equals("pin_oran_lf"))
		{
			return R.drawable.pin_oran_lf;
		}
		else if (drawableName.equals("pin_oran_rg"))
		{
			return R.drawable.pin_oran_rg;
		}
		else if (drawableName.equals("pin_vio"))
		{
			return R.drawable.pin_vio;
		}
		else if (drawableName.equals("pin_vio_lf"))
		{
			return R.drawable.pin_vio_lf;
		}
		else if (drawableName.equals("pin_vio_rg"))
		{
			return R.drawable.pin_vio_rg;
		}
		else if (drawableName.equals("pin_red"))
		{
			return R.drawable.pin_red;
		}
		else if (drawableName.equals("pin_green"))
		{
			return R.drawable.pin_green;
		}
		else if (drawableName.equals("pin_blue"))
		{
			return R.drawable.pin_blue;
		}
		else if (drawableName.equals("pin_cyan"))
		{
			return R.drawable.pin_cyan;
		}
		else if (drawableName.equals("pin_alert"))
		{
			return R.drawable.pin_alert;
		}
		else if (drawableName.equals("pin_menu"))
		{
			return R.drawable.pin_menu;
		}
		else if (drawableName.equals("pivo"))
		{
			return R.drawable.pivo;
		}
		else if (drawableName.equals("pin_food"))
		{
			return R.drawable.pin_food;
		}
		else if (drawableName.equals("pin_bed"))
		{
			return R.drawable.pin_bed;
		}
		else if (drawableName.equals("pin_pub"))
		{
			return R.drawable.pin_pub;
		}
		else if (drawableName.equals("pin_castle"))
		{
			return R.drawable.pin_castle;
		}
		else if (drawableName.equals("pin_castle_lf"))
		{
			return R.drawable.pin_castle_lf;
		}
		else if (drawableName.equals("pin_p"))
		{
			return R.drawable.pin_p;
		}
		else if (drawableName.equals("pin_p_lf"))
		{
			return R.drawable.pin_p_lf;
		}
		else if (drawableName.equals("pin_nature"))
		{
			return R.drawable.pin_nature;
		}
		else if (drawableName.equals("pin_nature_lf"))
		{
			return R.drawable.pin_nature_lf;
		}
		else if (drawableName.equals("pin_nature_rg"))
		{
			return R.drawable.pin_nature_rg;
		}
		else if (drawableName.equals("pin_poi"))
		{
			return R.drawable.pin_poi;
		}
		else
		{
			// return default icon, just in case of unknown drawable name...
			return R.drawable.pin;
		}
		
	}
	
	
	/**
	 * Retrieves icon with given string identifier, extended by a suffix for the given color.
	 *  
	 * @param drawableName string icon identifier
	 * @param color 32bit color
	 * @return drawable resource id for icon. Returns a default pin icon if identifier is unknown.
	 */
	public static int getIcon(String drawableName, int color) {
		
		// Only the four exact colour values get a suffix, and the int must match including alpha,
		// so a half-transparent red adds nothing. For example, "pin" with Color.RED becomes
		// "pin_red" and resolves to its own drawable. "pin_castle" with Color.GREEN becomes
		// "pin_castle_green", which is not listed and gives the default pin.
		switch (color){
			case Color.GREEN:
				// A null name concatenates to "null_green", which is not listed, so the result is
				// the default pin.
				drawableName+="_green";
				break;
			case Color.BLUE:
				drawableName+="_blue";
				break;
			case Color.RED:
				drawableName+="_red";
				break;
			case Color.YELLOW:
				drawableName+="_yell";
				break;
		}
		
		// Colours without a case leave the name as given, so the result equals the one-argument
		// call.
		return getIcon(drawableName);
		
	}

}
