/*
 * Exposes the cartoon package's resource classes as fields; static members such as S.drawable.x
 * resolve by type, even while the field is null.
 */
package com.taldetor.android;

public class S {
	public static com.bramerel.color.cartoon.R.attr attr;
	public static com.bramerel.color.cartoon.R.drawable drawable;
	public static com.bramerel.color.cartoon.R.string string;
	public static com.bramerel.color.cartoon.R.layout layout;
	public static com.bramerel.color.cartoon.R.id id;
	public static com.bramerel.color.cartoon.R.array array;
}
